/*
 * The section tabs of the meaning page (MeanFragment's All / Meaning / Idiom / Example buttons): each
 * shows the whole entry or only its class='pure', 'idiom' or 'example' blocks. The headword, its
 * pronunciation and the buttons stay visible; layout_<theme>.css styles the hidden state.
 */
(function ($) {
    var SECTIONS = ['pure', 'idiom', 'example'];

    $.fn.meanSection = function (section) {
        return this.each(function () {
            var body = $(this);
            $.each(SECTIONS, function (i, name) { body.removeClass('show_' + name); });
            body.toggleClass('section_only', section !== undefined);
            if (section !== undefined) body.addClass('show_' + section);
        });
    };
})(jQuery);

function addStyleForFullMeaning() { $('body').meanSection(); }

function addStyleForPureMeaning() { $('body').meanSection('pure'); }

function addStyleForIdiom() { $('body').meanSection('idiom'); }

function addStyleForExample() { $('body').meanSection('example'); }
