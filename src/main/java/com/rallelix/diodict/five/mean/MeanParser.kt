/*
 * Turns a stored dictionary-meaning HTML template into the page shown on screen through a chain of
 * literal text substitutions. parseMeaning drives the work: it swaps placeholders for a layout
 * stylesheet URL, a block of script and stylesheet tags, and optional floating buttons, each built
 * by one private helper. It then sets the viewport, the body font size and the declared charset.
 */
package com.rallelix.diodict.five.mean

import com.rallelix.diodict.five.view.helper.DioTheme

import kotlin.text.Charsets

object MeanParser {
    /**
     * Every step replaces all literal matches, except the zero-width-space entity, where only the
     * first is removed. A template that lacks a placeholder or tag passes through that step
     * unchanged.
     */
    fun parseMeaning(source: String, theme: String,
                     fontSize: Int,
                     isAvailableTTS: Boolean,
                     isAvailFavorite: Boolean,
                     ttsText: String,
                     favoriteText: String): String {
      // The pt-based body rule is swapped for a font-face declaration, and the size is set inline
      // on the body tag in px instead, so that tag must appear exactly as <body> to get it. The
      // script block always gets the white theme name, and every UTF-16 text becomes UTF-8.
      return source.replace("body { font-size: ###FONT_SIZE###pt; }", """
@font-face {
        font-family: DioDictNSTDFull;
        src: url("file:///android_res/font/diodictnstdfull.ttf")
    }
""")
                    .replace("<head>", "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />")
                     .replaceFirst("&#8203;","")
                     .replace("###LAYOUT###", buildLayoutCss(theme))
                     .replace("###JAVASCRIPT_CODE###", buildHeadHtml(DioTheme.WHITE.name.lowercase()))
                    .replace("###ADD_BUTTON###", buildButtonsHtml(isAvailableTTS,
                         isAvailFavorite,
                         ttsText,
                         favoriteText))
                     .replace("<body>", "<body style=\"font-size:${fontSize}px\">")
                     .replace("###TTS###", "")
                     .replace(Charsets.UTF_16.toString(), Charsets.UTF_8.toString())
     }

    private fun buildLayoutCss(theme: String): String {
        return "file:///android_asset/mean/css/layout_${theme}.css"
    }

    /**
     * The theme picks only the tooltip stylesheet file name; the other tags are fixed.
     */
    private fun buildHeadHtml(theme: String): String {
        return """
        <link rel="stylesheet" type="text/css" href="file:///android_asset/mean/css/jquery.rippleria.css">
        <link rel="stylesheet" type="text/css" href="file:///android_asset/mean/css/tooltipster.bundle.css">
        <link rel="stylesheet" type="text/css" href="file:///android_asset/mean/css/tooltipster-sideTip-borderless_${theme}.css">
        <script type="text/javascript" src="file:///android_asset/mean/js/jquery-3.4.0.min.js"></script>
        <script type="text/javascript" src="file:///android_asset/mean/js/jquery.rippleria.js"></script>
        <script type="text/javascript" src="file:///android_asset/mean/js/jquery.mean-css.js"></script>
        <script type="text/javascript" src="file:///android_asset/mean/js/meaning.js"></script>
        <script type="text/javascript" src="file:///android_asset/mean/js/select_text.js"></script>
        <script type="text/javascript" src="file:///android_asset/mean/js/tooltipster.bundle.js"></script>
"""
    }

    /**
     * Each flag adds one button inside the float_box span, TTS first; with both flags false the
     * result is an empty span. Each text serves as both tooltip title and image alt, and touches
     * call the page functions playKeywordTTS and saveWord.
     */
    private fun buildButtonsHtml(isAvailableTTS: Boolean,
                                 isAvailFavorite: Boolean,
                                 ttsText: String,
                                 favoriteText: String): String {
        return """
<span id='float_box'>
"""+ (if(isAvailableTTS) {
            """            <button id='ttsButton' data-rippleria class="btn btn-primary rippler-circle-mask tooltip tooltip_group" title="${ttsText}">
                <img id='tts' src='file:///android_asset/mean/image/ic_48_speaker.svg' width='48' height='48' alt='${ttsText}' ontouchstart='playKeywordTTS()'/>
            </button>
"""
         }
        else "") + (if(isAvailFavorite){
                """            <button id='favoriteButton' data-rippleria class="btn btn-primary rippler-circle-mask tooltip tooltip_group" title="${favoriteText}">
                <img id='addButton' src='file:///android_asset/mean/image/ic_48_favorite_off.svg' width='48' height='48' alt='${favoriteText}' ontouchstart='saveWord()'/>
            </button>
"""
        }
        else "") + "\t    </span>"
    }

}
