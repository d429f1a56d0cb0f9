/* 友链自助提交表单：校验、提示与分组加载，提交请求由页面内的 requestLinksSubmit 发送 */
function linksSubmitAction() {
    const form = document.getElementById('linksSubmit_form');
    const data = Object.fromEntries(new FormData(form).entries());
    const displayNameError = document.getElementById('displayNameError');
    const urlError = document.getElementById('urlError');
    displayNameError.textContent = '';
    urlError.textContent = '';
    let valid = true;
    if (!(data.displayName || '').trim()) {
        displayNameError.textContent = '请填写网站名称';
        valid = false;
    }
    if (!(data.url || '').trim()) {
        urlError.textContent = '请填写网站地址';
        valid = false;
    }
    if (valid) {
        requestLinksSubmit(JSON.stringify(data));
    }
}

function linksSubmitToast(msg, ms) {
    const toast = document.createElement('div');
    toast.className = 'linksSubmit-toast';
    toast.textContent = msg || '请求失败，请稍后重试';
    document.body.appendChild(toast);
    setTimeout(function () {
        toast.remove();
    }, ms);
}

function resetForm() {
    document.getElementById('linksSubmit_form').reset();
}

function loadLinkGroups() {
    const select = document.getElementById('groupName');
    if (!select) {
        return;
    }
    fetch('/linksSubmit/linkGroups')
        .then(response => response.json())
        .then(groups => groups.forEach(group => {
            select.add(new Option(group.displayName, group.groupId, group.selected, group.selected));
        }))
        .catch(() => linksSubmitToast('友链分组加载失败', 2000));
}

if (document.readyState === 'loading') {
    document.addEventListener('DOMContentLoaded', loadLinkGroups);
} else {
    loadLinkGroups();
}
