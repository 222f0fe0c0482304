/* Builtin font ids (TypographyPrefs.FONT_IDS) to CSS stacks. Kotlin sends fontStack "" for these and
 * "\"Family\"" for sys:<family> ids. Used by reader.js and font-picker.html. */
(function () {
  'use strict';
  var stacks = {
    'default': 'system-ui, "Noto Sans CJK SC", "Source Han Sans SC", sans-serif',
    serif: '"Noto Serif CJK SC", "Source Han Serif SC", "Songti SC", serif',
    sans: '"Noto Sans CJK SC", "Source Han Sans SC", "PingFang SC", sans-serif',
    kai: '"Kaiti SC", "STKaiti", KaiTi, "AR PL UKai CN", serif',
    fangsong: '"FangSong", "STFangsong", "FangSong_GB2312", serif'
  };
  window.ShuheFonts = {
    stacks: stacks,
    /** The stack for an id: a sys: family first (falling back to the default stack), else the builtin's. */
    stack: function (id, fontStack) {
      if (fontStack) return fontStack + ', ' + stacks['default'];
      return stacks[id] || stacks['default'];
    }
  };
})();
