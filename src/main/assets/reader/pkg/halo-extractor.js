/*
 * halo-extractor: the reader's extractor, injected into a site's page (the browser's page and the
 * reader's hidden crawler page). It reads a work's chapter pages of the /works/<id>/chapters/<id>
 * form (archiveofourown.org and its mirrors): whether the page reads in reader mode, the chapter's
 * text, the chapter list and the work's title and author, as the app's calls on
 * window.__halo__extractor ask for them.
 */
(function () {
  if (window.__halo__extractor) return;
  var WORK = /\/works\/(\d+)(?:\/chapters\/(\d+))?/;

  function text(el) {
    return el ? (el.textContent || '').replace(/\s+/g, ' ').trim() : '';
  }
  function first(selectors) {
    for (var i = 0; i < selectors.length; i++) {
      var el = document.querySelector(selectors[i]);
      if (el && text(el)) return el;
    }
    return null;
  }
  function origin() {
    return location.protocol + '//' + location.host;
  }
  function siteType() {
    var h = location.host;
    if (h.indexOf('pixiv.net') >= 0) return 'pixiv';
    if (h.indexOf('fanfiction.net') >= 0) return 'fanfiction';
    return h.indexOf('archiveofourown.org') >= 0 ? 'ao3' : 'ao3_mirror';
  }
  function ids() {
    var m = WORK.exec(location.pathname);
    return m ? { workId: m[1], chapterId: m[2] || '' } : null;
  }
  function chapterRef(label, path, chapterId) {
    return { label: label, chapterId: chapterId, chapterPath: path, domain: origin(), type: siteType() };
  }
  /** The chapter list: the table of contents (navigate page) or the chapter picker of a chapter page. */
  function chapters() {
    var id = ids();
    var out = [];
    var links = document.querySelectorAll('ol.chapter.index a, ol.index a');
    for (var i = 0; i < links.length; i++) {
      var m = WORK.exec(links[i].getAttribute('href') || '');
      if (m && m[2]) out.push(chapterRef(text(links[i]), '/works/' + m[1] + '/chapters/' + m[2], m[2]));
    }
    if (!out.length && id) {
      var options = document.querySelectorAll('#selected_id option');
      for (var j = 0; j < options.length; j++) {
        out.push(chapterRef(text(options[j]), '/works/' + id.workId + '/chapters/' + options[j].value, options[j].value));
      }
    }
    if (!out.length && id && id.chapterId) {
      out.push(chapterRef(chapterTitle(), '/works/' + id.workId + '/chapters/' + id.chapterId, id.chapterId));
    }
    return out;
  }
  function chapterTitle() {
    return text(first(['.chapter .title', 'h3.title', 'h2', 'h1'])) || document.title;
  }
  /** The chapter's paragraphs: the work's text block when the page has one, else every paragraph. */
  function paragraphs() {
    var box = document.querySelector('#chapters .userstuff') || document.querySelector('.userstuff') || document.body;
    var nodes = box ? box.querySelectorAll('p') : [];
    var out = [];
    for (var i = 0; i < nodes.length; i++) {
      var t = text(nodes[i]);
      if (t) out.push({ type: 'p', text: t });
    }
    return out;
  }

  window.__halo__extractor = {
    version: '0.0.15',
    canEnterReadingMode: function () {
      var id = ids();
      if (!id || !paragraphs().length) return { canEnter: false };
      var url = origin() + location.pathname;
      return {
        canEnter: true,
        type: siteType(),
        workId: id.workId,
        chapterId: id.chapterId,
        chapterUrl: url,
        navigateUrl: origin() + '/works/' + id.workId + '/navigate',
        canClip: true,
        chapters: []
      };
    },
    getChapterContent: function () {
      var id = ids() || { chapterId: '' };
      return { chapterId: id.chapterId, chapterTitle: chapterTitle(), contents: paragraphs() };
    },
    getChapters: function () {
      return chapters();
    },
    getChaptersOnline: function () {
      return chapters();
    },
    getWorkInfo: function () {
      var id = ids() || { workId: '' };
      var author = document.querySelector('a[rel=author]');
      return {
        workId: id.workId,
        workTitle: text(first(['h2.title', '.title.heading'])) || document.title,
        author: author ? { text: text(author), href: author.href } : null
      };
    },
    clipReady: function () {
      return { ready: document.readyState !== 'loading' };
    }
  };
})();
