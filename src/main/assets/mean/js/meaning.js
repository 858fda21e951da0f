/*
 * The meaning page's calls into the app (MeanFragment's JavascriptBridge, exposed as window.android):
 * the speaker and star buttons MeanParser adds, cross-reference links, the font size and the star state
 * on load. Links in an entry call searchWord(keyword, suid[, destination]).
 */
function languageTypeOf(text) {
    if (/[\u3040-\u30ff]/.test(text)) return 'japanese';
    if (/[\u1100-\u11ff\u3130-\u318f\uac00-\ud7af]/.test(text)) return 'korean';
    if (/[\u3400-\u9fff]/.test(text)) return 'chinese';
    return 'english';
}

function searchWord(keyword, suid, destination) {
    if (destination === undefined) {
        android.searchWord(String(keyword), String(suid));
    } else {
        android.searchWord(String(keyword), String(suid), String(destination));
    }
}

function playKeywordTTS() {
    var word = $('.keyword').first().text();
    var pron = $('.pron').first().text().replace(/^\[|\]$/g, '');
    android.playTTS(languageTypeOf(word), word, pron);
}

function saveWord() {
    android.saveWord();
}

function showWordAdded() {
    $('#addButton').toggleClass('save', android.isWordAdded());
}

function setFontSize(size) {
    $('body').css('font-size', size + 'px');
}

function moveLocation(destination) {
    var target = document.getElementById(destination) || document.getElementsByName(destination)[0];
    if (target) target.scrollIntoView();
}

$(function () {
    android.startLoading();
    showWordAdded();
    $('.tooltip').tooltipster({ theme: 'tooltipster-borderless', trigger: 'custom' });
    $('[data-rippleria]').rippleria();
    $(document).on('click', 'a[data-keyword]', function (event) {
        event.preventDefault();
        var link = $(this);
        searchWord(link.data('keyword'), link.data('suid'), link.data('destination'));
    });
    android.stopLoading();
});
