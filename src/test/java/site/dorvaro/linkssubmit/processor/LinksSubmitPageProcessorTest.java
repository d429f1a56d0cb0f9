/*
 * Pins how replaceString swaps a span between start and end markers for new text.
 */
package site.dorvaro.linkssubmit.processor;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class LinksSubmitPageProcessorTest {

    private static final String START = "<links-submit-html>";

    private static final String END = "</links-submit-html>";

    @Test
    void customMountReplacesTheFirstMarkedSpanOnly() {
        // The markers go with the replaced span, and the later empty pair stays.
        assertThat(LinksSubmitPageProcessor.replaceString("<p>a</p>" + START + "旧" + END + "<p>b</p>" + START + END,
                START, END, "FORM")).isEqualTo("<p>a</p>FORM<p>b</p>" + START + END);
        // A start without a later end, or an end that comes only before the start, leaves the text
        // unchanged.
        assertThat(LinksSubmitPageProcessor.replaceString("<p>a</p>" + START, START, END, "FORM"))
                .isEqualTo("<p>a</p>" + START);
        assertThat(LinksSubmitPageProcessor.replaceString(END + "<p>a</p>" + START, START, END, "FORM"))
                .isEqualTo(END + "<p>a</p>" + START);
    }
}
