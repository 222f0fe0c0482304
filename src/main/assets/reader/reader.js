/*
 * Shuhe reader page. ReaderDocument inlines this file and calls Shuhe.init({pageW, pageH, documentId, prefs}).
 * Callbacks go to the bridge named ShuheBridge (engine/ReaderBridge); numbers are sent as "a,b,c".
 *
 * Offsets: a chapter-relative offset counts node.data.length (UTF-16 units) over every text node under
 * #content in document order, whitespace-only nodes included, as HtmlCleaner.textLengthOf does. Marks only
 * split and wrap text nodes and badges are CSS generated content, so offsets never change.
 */
(function () {
  'use strict';
  var cfg = { pageW: 360, pageH: 640, documentId: 0 };
  var prefs = {};
  var viewport, content;
  var page = 0, total = 1;
  var nodes = [], starts = [], length = 0;
  var highlights = [], peers = [], peersDimmed = false, badges = {}, preview = null;
  var selectionSession = 0, touching = false, selTimer = 0, nearEndSent = false;
  var autoTimer = 0;
  var splitter = typeof GraphemeSplitter === 'function' ? new GraphemeSplitter() : null;

  function bridge() { return window.ShuheBridge; }
  function send(name, payload) {
    var b = bridge();
    if (b && b[name]) b[name](String(payload));
  }
  function paged() { return prefs.turn !== 'scroll'; }
  function pageW() { return cfg.pageW; }
  function pageH() { return paged() ? cfg.pageH : viewport.clientHeight || cfg.pageH; }

  // ---- text index ----
  function reindex() {
    nodes = []; starts = []; length = 0;
    var w = document.createTreeWalker(content, NodeFilter.SHOW_TEXT, null);
    for (var n = w.nextNode(); n; n = w.nextNode()) {
      nodes.push(n); starts.push(length); length += n.data.length;
    }
  }
  /** Text node index holding offset off (the last node for off == length). */
  function nodeAt(off) {
    var lo = 0, hi = nodes.length - 1;
    while (lo < hi) {
      var mid = (lo + hi + 1) >> 1;
      if (starts[mid] <= off) lo = mid; else hi = mid - 1;
    }
    return lo;
  }
  /** Offset of a DOM boundary point (container, offset). */
  function offsetOf(container, off) {
    if (container.nodeType === 3) {
      var i = nodes.indexOf(container);
      if (i >= 0) return starts[i] + off;
    }
    var r = document.createRange();
    r.setStart(content, 0);
    r.setEnd(container, off);
    return r.toString().length;
  }
  function rangeOf(start, end) {
    var r = document.createRange();
    if (!nodes.length) { r.selectNodeContents(content); return r; }
    var a = nodeAt(start), b = nodeAt(end);
    r.setStart(nodes[a], Math.min(start - starts[a], nodes[a].data.length));
    r.setEnd(nodes[b], Math.min(end - starts[b], nodes[b].data.length));
    return r;
  }

  // ---- geometry ----
  function shift() { return paged() ? page * pageW() : viewport.scrollTop; }
  /** Page index (paged) or absolute bottom y (scroll) of a rect. */
  function keyOfRect(r) {
    return paged() ? Math.floor((r.left + shift() + 1) / pageW()) : r.bottom + shift();
  }
  function charRect(node, i) {
    var r = document.createRange();
    r.setStart(node, i); r.setEnd(node, i + 1);
    var rs = r.getClientRects();
    return rs.length ? rs[0] : null;
  }
  /** Key of the first rendered character at or after offset off; -1 when none. */
  function keyOfOffset(off) {
    if (!nodes.length) return -1;
    for (var k = nodeAt(off); k < nodes.length; k++) {
      var n = nodes[k];
      for (var i = Math.max(0, off - starts[k]); i < n.data.length; i++) {
        var r = charRect(n, i);
        if (r) return keyOfRect(r);
      }
    }
    return -1;
  }
  /** First offset whose character has key >= target (paged: the start of page target). */
  function firstOffsetAt(target) {
    for (var k = 0; k < nodes.length; k++) {
      var n = nodes[k], r = document.createRange();
      r.selectNodeContents(n);
      var rs = r.getClientRects();
      if (!rs.length || keyOfRect(rs[rs.length - 1]) < target) continue;
      var lo = 0, hi = n.data.length - 1;
      while (lo < hi) {
        var mid = (lo + hi) >> 1, m = mid, cr = null;
        while (m <= hi && !(cr = charRect(n, m))) m++;
        if (cr && keyOfRect(cr) >= target) hi = mid; else lo = m + 1;
      }
      return starts[k] + lo;
    }
    return length;
  }

  // ---- layout and paging ----
  function applyStyle() {
    var s = document.documentElement.style, mh = prefs.marginHorizontal || 0, mv = prefs.marginVertical || 0;
    var fonts = window.ShuheFonts;
    s.setProperty('--shuhe-font', fonts ? fonts.stack(prefs.fontFamily, prefs.fontStack) : 'serif');
    s.setProperty('--shuhe-size', (prefs.fontSize || 18) + 'px');
    s.setProperty('--shuhe-line', String(prefs.lineHeight || 1.6));
    s.setProperty('--shuhe-letter', (prefs.letterSpacing || 0) + 'em');
    s.setProperty('--shuhe-para', (prefs.paragraphSpacing || 0) + 'em');
    s.setProperty('--shuhe-indent', (prefs.indent || 0) + 'em');
    s.setProperty('--shuhe-align', prefs.justify ? 'justify' : 'start');
    s.setProperty('--shuhe-weight', prefs.bold ? '500' : '400');
    document.body.setAttribute('data-theme', prefs.theme || 'paper');
    document.body.setAttribute('data-display', prefs.screen || 'color');
    document.body.setAttribute('data-turn', paged() ? 'page' : 'scroll');
    if (prefs.eye) document.body.setAttribute('data-eye', '1'); else document.body.removeAttribute('data-eye');
    var c = content.style;
    viewport.style.width = cfg.pageW + 'px';
    viewport.style.height = cfg.pageH + 'px';
    if (paged()) {
      c.width = (cfg.pageW - 2 * mh) + 'px';
      c.height = (cfg.pageH - 2 * mv) + 'px';
      c.columnWidth = (cfg.pageW - 2 * mh) + 'px';
      c.columnGap = (2 * mh) + 'px';
      c.padding = '0';
      c.margin = mv + 'px ' + mh + 'px';
      viewport.scrollTop = 0;
    } else {
      c.width = 'auto'; c.height = 'auto'; c.columnWidth = 'auto'; c.columnGap = 'normal';
      c.margin = '0'; c.padding = mv + 'px ' + mh + 'px';
      c.transform = '';
    }
  }
  function measure() {
    if (paged()) {
      var mh = prefs.marginHorizontal || 0;
      total = Math.max(1, Math.round((content.scrollWidth + 2 * mh) / pageW()));
      var last = keyOfOffset(Math.max(0, length - 1));
      if (last + 1 > total) total = last + 1;
    } else {
      total = Math.max(1, Math.ceil((viewport.scrollHeight - 1) / pageH()));
    }
    if (page > total - 1) page = total - 1;
  }
  function show(p, notify) {
    if (paged()) {
      page = Math.max(0, Math.min(total - 1, p));
      content.style.transform = 'translateX(' + (-page * pageW()) + 'px)';
    } else {
      viewport.scrollTop = Math.max(0, p) * pageH();
      page = scrollPage();
    }
    if (notify !== false) pageChanged();
  }
  function scrollPage() {
    return Math.max(0, Math.min(total - 1, Math.floor((viewport.scrollTop + 1) / pageH())));
  }
  function pageChanged() {
    send('onPageChanged', total + ',' + page + ',' + cfg.documentId);
    if (page >= total - 1 && !nearEndSent) { nearEndSent = true; send('onNearEnd', ''); }
  }
  function relayout(kind) {
    var off = Shuhe.currentOffset();
    applyStyle(); measure();
    goOffset(off, false);
    send(kind, total + ',' + page + ',' + cfg.documentId);
  }
  function goOffset(off, notify) {
    off = Math.max(0, Math.min(length, off | 0));
    if (paged()) {
      var key = keyOfOffset(off);
      show(key < 0 ? 0 : key, notify);
    } else {
      var r = keyOfOffset(off) >= 0 ? rangeOf(off, Math.min(length, off + 1)).getBoundingClientRect() : null;
      viewport.scrollTop = r ? viewport.scrollTop + r.top - (prefs.marginVertical || 0) : 0;
      page = scrollPage();
      if (notify !== false) pageChanged();
    }
  }

  // ---- marks ----
  /** Wraps [start, end) in elements made by make(); whitespace-only pieces stay unwrapped. */
  function wrap(start, end, make) {
    if (end <= start) return [];
    var parts = [];
    for (var k = nodeAt(start); k < nodes.length && starts[k] < end; k++) {
      var s = Math.max(0, start - starts[k]), e = Math.min(nodes[k].data.length, end - starts[k]);
      if (e > s) parts.push([nodes[k], s, e]);
    }
    var made = [];
    parts.forEach(function (p) {
      var n = p[0];
      if (!/\S/.test(n.data.substring(p[1], p[2]))) return;
      if (p[2] < n.data.length) n.splitText(p[2]);
      if (p[1] > 0) n = n.splitText(p[1]);
      var el = make();
      n.parentNode.insertBefore(el, n);
      el.appendChild(n);
      made.push(el);
    });
    reindex();
    return made;
  }
  function unwrap(selector) {
    var els = content.querySelectorAll(selector);
    for (var i = 0; i < els.length; i++) {
      var el = els[i], parent = el.parentNode;
      while (el.firstChild) parent.insertBefore(el.firstChild, el);
      parent.removeChild(el);
      parent.normalize();
    }
    reindex();
  }
  function mark(cls, attrs, css) {
    return function () {
      var el = document.createElement('span');
      el.className = cls;
      for (var k in attrs) el.setAttribute(k, attrs[k]);
      for (var c in css) el.style.setProperty(c, css[c]);
      return el;
    };
  }
  function drawMarks() {
    var keep = document.activeElement;
    unwrap('.shuhe-hl,.shuhe-peer,.shuhe-preview');
    peers.forEach(function (p) {
      wrap(p.start, p.end, mark('shuhe-peer', { 'data-uid': p.uid, 'data-style': p.style || 'solid' },
        { '--shuhe-line-color': p.color || '#888' }));
    });
    highlights.forEach(function (h) {
      var els = wrap(h.start, h.end, mark('shuhe-hl', { 'data-id': h.id, 'data-color': h.color, 'data-style': h.style },
        { '--shuhe-line-color': h.line, '--shuhe-fill': h.fill }));
      var tags = badges[h.id];
      if (tags && els.length) els[els.length - 1].setAttribute('data-badge', tags);
    });
    if (preview) {
      wrap(preview.start, preview.end, mark('shuhe-preview', {}, { '--shuhe-fill': preview.color }));
    }
    document.body.classList.toggle('shuhe-peers-dimmed', !!peersDimmed);
    if (keep && keep.focus) keep.focus();
  }

  // ---- selection ----
  function snap(off, forward) {
    if (!splitter || !nodes.length) return off;
    var k = nodeAt(off), text = nodes[k].data, local = off - starts[k], pos = 0;
    var g = splitter.splitGraphemes(text);
    for (var i = 0; i < g.length; i++) {
      if (pos >= local) break;
      if (pos + g[i].length > local) return starts[k] + (forward ? pos + g[i].length : pos);
      pos += g[i].length;
    }
    return off;
  }
  function selectionRange() {
    var sel = window.getSelection();
    if (!sel || sel.rangeCount === 0 || sel.isCollapsed) return null;
    var r = sel.getRangeAt(0);
    if (!content.contains(r.commonAncestorContainer)) return null;
    return r;
  }
  function reportSelection() {
    selTimer = 0;
    var r = selectionRange();
    if (!r) { send('onSelectionChanged', ''); return; }
    var start = snap(offsetOf(r.startContainer, r.startOffset), false);
    var end = snap(offsetOf(r.endContainer, r.endOffset), true);
    var a = r.getBoundingClientRect(), rs = r.getClientRects(), first = rs[0] || a, last = rs[rs.length - 1] || a;
    send('onSelectionChanged', JSON.stringify({
      documentId: cfg.documentId, sessionId: selectionSession, start: start, end: end,
      text: rangeOf(start, end).toString(),
      canSelectPrev: page > 0, canSelectNext: page < total - 1, dragging: touching,
      x0: first.left, y0: first.top, x1: last.right, y1: last.bottom
    }));
  }
  function scheduleSelection() {
    if (!selTimer) selTimer = setTimeout(reportSelection, 30);
  }
  function setSelection(start, end) {
    var sel = window.getSelection();
    sel.removeAllRanges();
    sel.addRange(rangeOf(start, end));
  }
  function caretAt(x, y) {
    if (document.caretRangeFromPoint) {
      var r = document.caretRangeFromPoint(x, y);
      return r ? offsetOf(r.startContainer, r.startOffset) : -1;
    }
    return -1;
  }

  // ---- auto-scroll ----
  function stopAuto() { if (autoTimer) { clearInterval(autoTimer); autoTimer = 0; } }

  var Shuhe = {
    init: function (c) {
      cfg = { pageW: c.pageW || window.innerWidth, pageH: c.pageH || window.innerHeight, documentId: c.documentId || 0 };
      prefs = c.prefs || {};
      viewport = document.getElementById('viewport');
      content = document.getElementById('content');
      reindex();
      applyStyle();
      var ready = function () {
        measure();
        show(0, false);
        send('onReady', total + ',' + page + ',' + cfg.documentId + ',0');
      };
      if (document.fonts && document.fonts.ready) document.fonts.ready.then(ready); else ready();
    },
    /** Turns one page; false at the chapter's edge (the caller then opens the next chapter). */
    next: function () {
      if (paged()) { if (page >= total - 1) return false; show(page + 1); return true; }
      if (viewport.scrollTop + pageH() >= viewport.scrollHeight - 1) return false;
      show(page + 1); return true;
    },
    prev: function () {
      if (paged()) { if (page <= 0) return false; show(page - 1); return true; }
      if (viewport.scrollTop <= 0) return false;
      viewport.scrollTop = Math.max(0, viewport.scrollTop - pageH()); page = scrollPage(); pageChanged();
      return true;
    },
    goToPage: function (p) { show(p); },
    goToStart: function () { show(0); },
    goToLastPage: function () { show(total - 1); },
    goToOffset: function (off) { goOffset(off); },
    goToAnchor: function (id) {
      var el = document.getElementById(id) || document.getElementsByName(id)[0];
      if (!el || !content.contains(el)) { show(0); return false; }
      var r = document.createRange();
      r.selectNode(el);
      goOffset(offsetOf(r.startContainer, r.startOffset));
      return true;
    },
    /** Chapter-relative offset of the first character shown. */
    currentOffset: function () {
      if (!content) return 0;
      return paged() ? firstOffsetAt(page) : firstOffsetAt(viewport.scrollTop + 1);
    },
    /** Offset where the next page starts (the chapter length on the last page). */
    pageEndOffset: function () {
      return paged() ? firstOffsetAt(page + 1) : firstOffsetAt(viewport.scrollTop + pageH() + 1);
    },
    applyPrefs: function (p) { prefs = p; nearEndSent = false; relayout('onLayoutChanged'); },
    resize: function (w, h) { cfg.pageW = w; cfg.pageH = h; relayout('onLayoutChanged'); },
    /** [{id, start, end, color, style, line, fill}] */
    setHighlights: function (list) { highlights = list || []; drawMarks(); },
    /** [{uid, start, end, color, style}] */
    setPeerHighlights: function (list, dimmed) { peers = list || []; peersDimmed = dimmed; drawMarks(); },
    /** {highlightId: "tags"} */
    setBadges: function (map) { badges = map || {}; drawMarks(); },
    preview: function (start, end, color) { preview = { start: start, end: end, color: color }; drawMarks(); },
    clearPreview: function () { preview = null; drawMarks(); },
    flashHighlight: function (id) {
      var els = content.querySelectorAll('.shuhe-hl[data-id="' + id + '"]');
      if (!els.length) return;
      var r = document.createRange();
      r.selectNodeContents(els[0]);
      goOffset(offsetOf(r.startContainer, r.startOffset));
      for (var i = 0; i < els.length; i++) els[i].classList.add('shuhe-flash');
      setTimeout(function () {
        for (var i = 0; i < els.length; i++) els[i].classList.remove('shuhe-flash');
      }, 1500);
    },
    selectRange: function (start, end) { setSelection(start, end); reportSelection(); },
    clearSelection: function () {
      var sel = window.getSelection();
      if (sel) sel.removeAllRanges();
      selectionSession++;
      send('onSelectionChanged', '');
    },
    selectionText: function () { var r = selectionRange(); return r ? r.toString() : ''; },
    /** Moves the selection's end (or start when before it) to the point, as a handle drag does. */
    dragSelection: function (x, y) {
      var r = selectionRange(), off = caretAt(x, y);
      if (!r || off < 0) return;
      var start = offsetOf(r.startContainer, r.startOffset), end = offsetOf(r.endContainer, r.endOffset);
      if (off < start) start = off; else end = off;
      touching = true;
      setSelection(start, end);
      scheduleSelection();
    },
    endDrag: function (x, y) {
      if (x != null) Shuhe.dragSelection(x, y);
      touching = false;
      reportSelection();
    },
    /** Extends the selection across a page break: dir > 0 to the end of the next page, else to the start of the previous. */
    extendSelection: function (dir) {
      var r = selectionRange();
      if (!r) return false;
      var start = offsetOf(r.startContainer, r.startOffset), end = offsetOf(r.endContainer, r.endOffset);
      if (dir > 0) {
        if (!Shuhe.next()) return false;
        end = Shuhe.pageEndOffset();
      } else {
        if (!Shuhe.prev()) return false;
        start = Shuhe.currentOffset();
      }
      setSelection(start, end);
      reportSelection();
      return true;
    },
    /** "link" | "mark" | "selection" | "" for a tap at (x, y) in CSS px. */
    hitTest: function (x, y) {
      var el = document.elementFromPoint(x, y);
      if (el && el.closest('a[href]')) return 'link';
      if (el && el.closest('.shuhe-hl,.shuhe-peer')) return 'mark';
      return selectionRange() ? 'selection' : '';
    },
    /** Scroll mode: scrolls pxPerSecond until the chapter ends, then calls onAutoScrollEnd. */
    startAutoScroll: function (pxPerSecond) {
      stopAuto();
      var step = Math.max(1, pxPerSecond / 20);
      autoTimer = setInterval(function () {
        var before = viewport.scrollTop;
        viewport.scrollTop = before + step;
        if (viewport.scrollTop <= before) { stopAuto(); send('onAutoScrollEnd', ''); }
      }, 50);
    },
    stopAutoScroll: stopAuto
  };
  window.Shuhe = Shuhe;

  document.addEventListener('click', function (e) {
    var t = e.target;
    var a = t.closest && t.closest('a[href]');
    if (a) { e.preventDefault(); send('onInternalLink', a.getAttribute('href')); return; }
    var h = t.closest && t.closest('.shuhe-hl');
    if (h) { send('onHighlightTapped', h.getAttribute('data-id')); return; }
    var p = t.closest && t.closest('.shuhe-peer');
    if (p) send('onCoReadingHighlightTapped', p.getAttribute('data-uid'));
  }, true);
  document.addEventListener('selectionchange', scheduleSelection);
  document.addEventListener('touchstart', function () { touching = true; }, { passive: true });
  document.addEventListener('touchend', function () { touching = false; scheduleSelection(); }, { passive: true });
  window.addEventListener('resize', function () {
    if (!content || (window.innerWidth === cfg.pageW && window.innerHeight === cfg.pageH)) return;
    Shuhe.resize(window.innerWidth, window.innerHeight);
  });
  document.addEventListener('scroll', function (e) {
    if (!content || paged() || e.target !== viewport) return;
    var p = scrollPage();
    if (p !== page) { page = p; pageChanged(); }
  }, true);
})();
