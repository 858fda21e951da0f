/*
 * Stand-in for the jquery.rippleria plugin (not served by a package registry): a small jQuery plugin
 * written here, not the plugin's code. $(elements).rippleria() gives each element a circle that grows
 * and fades from the touch point (styled by jquery.rippleria.css).
 */
(function ($) {
    $.fn.rippleria = function () {
        return this.each(function () {
            var element = $(this).addClass('rippleria');
            element.on('touchstart mousedown', function (event) {
                var point = event.originalEvent.touches ? event.originalEvent.touches[0] : event;
                var offset = element.offset();
                var size = Math.max(element.outerWidth(), element.outerHeight());
                $('<span class="rippleria-ink"></span>')
                    .css({ width: size, height: size, left: point.pageX - offset.left - size / 2, top: point.pageY - offset.top - size / 2 })
                    .appendTo(element)
                    .on('animationend', function () { $(this).remove(); });
            });
        });
    };
})(jQuery);
