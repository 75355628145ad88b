// Called by TopicContentWebview once the page has loaded; the body comes from its "group" interface.
function initialize() {
	var content = document.getElementById("content");
	content.style.fontSize = group.getFontSize();
	content.innerHTML = group.getContent();
	var imageOn = group.isImageOn();
	var images = content.getElementsByTagName("img");
	for (var i = 0; i < images.length; i++) {
		images[i].src = imageOn ? images[i].alt : group.getDefaultImage();
	}
}
function onLoadImage(img) {}
function onClickImage(img) {
	group.showImage(img.id);
}
