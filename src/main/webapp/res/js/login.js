/*
 * login.js - sends the login page's form (LoginServlet) to the login handler LoginExec by AJAX.
 * The page names its fields in the globals ID, Password, Password1 and loginform; the visible
 * password field (Password1) has no name, so its value is copied into the named hidden Password
 * field before the form is sent. The reply is a <reply status=.. msg=..> like any save: status 1
 * means logged in, and the browser goes to the URL the reply names (url attribute) or home.jsp;
 * otherwise its message is shown above the form.
 */
(function () {
	'use strict';

	function byId(id) { return document.getElementById(id); }

	function formEl() { return byId(window.loginform || 'loginform'); }

	function decodeMsg(s) {
		if (!s) { return ''; }
		try { return decodeURIComponent(s); } catch (e) { return unescape(s); }
	}

	function setValue(id, value) { var e = byId(id); if (e && !e.value) { e.value = value; } }

	function showMessage(html, text) {
		var box = jQuery('#responsetarget');
		box.html(html || '');
		if (text && !box.find('.alert').length) {
			box.append(jQuery('<div class="alert alert-warning"></div>').text(text));
		}
	}

	// Fields the handler reads about this browser: a browser id kept in localStorage, the device
	// name and whether the screen is small.
	function fillDeviceFields() {
		var bid = '';
		try {
			bid = localStorage.getItem('pu_bid') || '';
			if (!bid) {
				bid = Date.now().toString(36) + Math.random().toString(36).substring(2, 10);
				localStorage.setItem('pu_bid', bid);
			}
		} catch (e) { }
		setValue('bid', bid);
		setValue('dname', navigator.platform || '');
		var s = byId('smallscreen');
		if (s) { s.value = (window.innerWidth || screen.width) < 768 ? '1' : '0'; }
	}

	function start() {
		var b = byId('submitbuton');
		if (b) { b.style.display = ''; }
		fillDeviceFields();
	}

	window.valid = function () {
		var f = formEl();
		if (!f || !window.jQuery) { return false; }
		var p1 = byId(window.Password1 || 'Password1'), p = byId(window.Password || 'Password');
		if (p && p1) { p.value = p1.value; }
		var $f = jQuery(f), btn = jQuery('#submitbuton').prop('disabled', true);
		jQuery.ajax({ url: 'LoginExec', type: 'POST', data: $f.serialize(), dataType: 'html', timeout: 60000 })
			.done(function (html) {
				var holder = jQuery('<div></div>').html(html), reply = holder.find('reply').last();
				var status = parseInt(reply.attr('status'), 10);
				if (status === 1) {
					window.location.href = reply.attr('url') || 'home.jsp';
					return;
				}
				if (p) { p.value = ''; }
				reply.remove();
				showMessage(holder.html(), decodeMsg(reply.attr('error')) || decodeMsg(reply.attr('msg')) || 'Login failed');
			})
			.fail(function (x) {
				showMessage('', 'Error Occured Accessing The Server' + (x.status ? ' (' + x.status + ')' : ''));
			})
			.always(function () { btn.prop('disabled', false); });
		return false;
	};

	if (document.readyState === 'loading') {
		document.addEventListener('DOMContentLoaded', start);
	} else {
		start();
	}
}());
