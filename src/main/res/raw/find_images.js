(function () {
  var urls = [];
  var images = document.getElementsByTagName('img');
  for (var i = 0; i < images.length; i++) {
    var src = images[i].currentSrc || images[i].src;
    if (src && urls.indexOf(src) < 0) {
      urls.push(src);
    }
  }
  return urls;
})();
