/*
 * scanbrowser.js - stand-in for the barcode reader that reads a code with the device's camera, behind the
 * scan button (res/img/scan.png) beside the stock-ID and barcode boxes; no camera is here. It asks for the
 * code, puts it in the box and presses Enter on it (keydown, keypress, keyup, keyCode 13), so the page's own
 * Enter handler does the rest; an Enter that no handler stops sends the box's form through its submit button,
 * as the browser does. `mode` (0 on the printout pages) changes nothing here: any code can be typed.
 */
function scanbrowser(inputId, mode) {
	var box = document.getElementById(inputId), code = box ? window.prompt('Barcode', '') : null;
	if (code == null || code === '') { return; }
	box.value = code;
	box.focus();
	var enter = function (type) {
		var e = new KeyboardEvent(type, { key: 'Enter', code: 'Enter', bubbles: true, cancelable: true });
		['keyCode', 'which', 'charCode'].forEach(function (p) { Object.defineProperty(e, p, { value: p === 'charCode' && type !== 'keypress' ? 0 : 13 }); });
		return box.dispatchEvent(e);
	};
	var go = enter('keydown') && enter('keypress'), f = box.form;
	var b = go && f ? Array.prototype.filter.call(f.elements, function (el) { return el.type === 'submit'; })[0] : null;
	if (b && !b.disabled) { b.click(); }
	enter('keyup');
}
