/*
 * Text selection in the meaning page: when a selection settles, the app gets its rectangle (in CSS
 * pixels) and text as "left###top###width###height###bottom###right###text", the script of the text and
 * the page's pixel ratio, and shows its Lookup / Play menu there; "###CLOSE###" closes the menu.
 */
var selectionEnabled = true;
var selectionTimer = null;

function reportSelection() {
    var selection = window.getSelection();
    var text = selection.toString();
    if (!selectionEnabled || selection.rangeCount === 0 || text.trim() === '') {
        android.onTextSelection('###CLOSE###', '', String(window.devicePixelRatio));
        return;
    }
    var rect = selection.getRangeAt(0).getBoundingClientRect();
    var position = [rect.left, rect.top, rect.width, rect.height, rect.bottom, rect.right]
        .map(function (value) { return Math.round(value); }).join('###') + '###' + text;
    android.onTextSelection(position, languageTypeOf(text), String(window.devicePixelRatio));
}

document.addEventListener('selectionchange', function () {
    clearTimeout(selectionTimer);
    selectionTimer = setTimeout(reportSelection, 300);
});

function getSelectionTextToStartHyper() {
    android.selectionTextToStartHyper(window.getSelection().toString());
}

function startDeselectEvent() {
    window.getSelection().removeAllRanges();
}

function preventSelection(prevent) {
    selectionEnabled = !prevent;
    $('body').css({ '-webkit-user-select': prevent ? 'none' : 'text', 'user-select': prevent ? 'none' : 'text' });
    if (prevent) startDeselectEvent();
}
