/* Printed transaction documents on a phone or tablet: share the printout, print it on a thermal (POS) printer. */

/* Shares the printout's link with the device's share sheet; where there is none, copies the link. */
function mobile_doShareThis() {
    var url = document.location.href;
    var title = document.title;
    if (navigator.share) {
        navigator.share({title: title, url: url}).catch(function () {});
    } else if (navigator.clipboard) {
        navigator.clipboard.writeText(url).then(function () { alert('Link copied: ' + url); });
    } else {
        window.prompt('Copy this link', url);
    }
    return false;
}

/* Prints on the POS printer: reopens the printout in its line-printer layout (PL=1) and prints it there. */
function mobile_printthermal() {
    if (String(document.location).indexOf('PL=1') >= 0) return printFrame();
    var str = String(document.location).replace(/[?&]PL=[01]/g, '');
    document.location = str + (str.indexOf('?') >= 0 ? '&' : '?') + 'PL=1&_pp=1';
    return false;
}
