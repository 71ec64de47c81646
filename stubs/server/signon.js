/* Stands in for the sign-on script the web service serves (stubs/server): it finds and records the
   login fields of a page, plays a recorded login back, and fills single card fields, calling back
   the app's JavaScript interface "SignOnManager". Written without line comments or percent signs,
   as it runs from a javascript: URL. */
(function (w, d) {
	var app = w.SignOnManager;

	function log(m) {
		if (app && app.logMessage) {
			app.logMessage(String(m));
		}
	}

	function pageName() {
		return d.title || w.location.hostname;
	}

	function byXPath(path) {
		if (!path) {
			return null;
		}
		try {
			return d.evaluate(path, d, null, 9, null).singleNodeValue;
		} catch (e) {
			return null;
		}
	}

	function xpathOf(el) {
		var tag = el.tagName.toLowerCase();
		if (el.id) {
			return "//" + tag + "[@id='" + el.id + "']";
		}
		if (el.name) {
			return "//" + tag + "[@name='" + el.name + "']";
		}
		var path = "";
		for (; el && el.nodeType === 1; el = el.parentNode) {
			var i = 1;
			for (var s = el.previousElementSibling; s; s = s.previousElementSibling) {
				if (s.tagName === el.tagName) {
					i++;
				}
			}
			path = "/" + el.tagName.toLowerCase() + "[" + i + "]" + path;
		}
		return path;
	}

	function typeOf(el) {
		var t = (el.getAttribute("type") || "").toLowerCase();
		if (el.tagName === "BUTTON") {
			return t === "" ? "submit" : t;
		}
		if (el.tagName === "SELECT") {
			return "select";
		}
		return t === "" ? "text" : t;
	}

	function isLoginField(el) {
		if (!el || (el.tagName !== "INPUT" && el.tagName !== "TEXTAREA") || el.disabled) {
			return false;
		}
		var t = typeOf(el);
		return t === "text" || t === "email" || t === "tel" || t === "password" || t === "number";
	}

	function loginFields(root) {
		var all = (root || d).querySelectorAll("input");
		var list = [];
		for (var i = 0; i < all.length; i++) {
			if (isLoginField(all[i]) && all[i].getClientRects().length > 0) {
				list.push(all[i]);
			}
		}
		return list;
	}

	function submitOf(form) {
		return form ? form.querySelector("button:not([type]), button[type='submit'], input[type='submit'], input[type='image']") : null;
	}

	function setValue(el, value) {
		el.focus();
		if (typeOf(el) === "checkbox" || typeOf(el) === "radio") {
			el.checked = value === "true" || value === "1" || value === true;
		} else {
			el.value = value;
		}
		el.dispatchEvent(new Event("input", { bubbles: true }));
		el.dispatchEvent(new Event("change", { bubbles: true }));
	}

	/* A page matches when every required field the page data names is there; without page data,
	   when the page shows any login field. */
	function pageMatches(page) {
		var elements = page && page.loginElements;
		if (!elements || elements.length === 0) {
			return loginFields().length > 0;
		}
		for (var i = 0; i < elements.length; i++) {
			var e = elements[i];
			if (e.inpType !== "submit" && !e.optional && !byXPath(e.xPath)) {
				return false;
			}
		}
		return true;
	}

	w.Android_verify_page = function (page) {
		app.notifyPageStatus(pageName(), String(pageMatches(page)));
	};

	w.Android_verify_first_page = function (page) {
		app.notifyFirstPageStatus(String(pageMatches(page)));
	};

	/* Records the page's login when its form is submitted: as page JSON where the app gave page
	   data, else as "inpType:..::xPath:..::xPathValue:.." entries joined by commas. */
	w.Android_record = function (scriptAdded, accType, page) {
		w.gardalioRecording = { accType: accType, page: page || {} };
		if (w.gardalioRecordListener) {
			return;
		}
		w.gardalioRecordListener = function (ev) {
			var rec = w.gardalioRecording;
			var form = ev.target;
			var elements = rec.page.loginElements;
			if (elements && elements.length > 0) {
				var list = [];
				for (var i = 0; i < elements.length; i++) {
					var e = elements[i];
					var item = { inpType: e.inpType, xPath: e.xPath };
					if (e.inpType !== "submit") {
						var el = byXPath(e.xPath);
						item.xPathValue = el ? el.value : "";
					}
					list.push(item);
				}
				app.setLoginElementsJSON(pageName(), JSON.stringify({ status: 1, pageNumber: rec.page.pageNumber, loginElements: list }));
			} else {
				var fields = loginFields(form);
				var parts = [];
				for (var j = 0; j < fields.length; j++) {
					parts.push("inpType:" + typeOf(fields[j]) + "::xPath:" + xpathOf(fields[j]) + "::xPathValue:" + fields[j].value);
				}
				var submit = submitOf(form);
				if (submit) {
					parts.push("inpType:submit::xPath:" + xpathOf(submit) + "::xPathValue:");
				}
				app.setLoginElements(pageName(), parts.join(","));
			}
			if (rec.accType === "FINANCIAL") {
				setTimeout(function () {
					if (ev.defaultPrevented) {
						w.location.href = "cgps:onPageSubmitted:" + (rec.page.pageNumber || 0);
					}
				}, 0);
			}
		};
		d.addEventListener("submit", w.gardalioRecordListener, true);
		log("recording a " + accType + " page");
	};

	/* Fills the page's fields with the recorded values, reports the outcome and submits. */
	w.Android_playback = function (page) {
		var elements = (page && page.loginElements) || [];
		var submit = null;
		var last = null;
		var missing = [];
		for (var i = 0; i < elements.length; i++) {
			var e = elements[i];
			var el = byXPath(e.xPath);
			if (e.inpType === "submit") {
				submit = el;
				continue;
			}
			if (!el) {
				if (!e.optional) {
					missing.push(e.xPath);
				}
				continue;
			}
			if (e.xPathValue !== undefined) {
				setValue(el, e.xPathValue);
				last = el;
			}
		}
		var pageNumber = page ? page.pageNumber : 0;
		if (missing.length > 0) {
			app.playbackCompleted(JSON.stringify({ status: "failed", pageNumber: pageNumber, msg: "not found: " + missing.join(" ") }));
			return;
		}
		app.playbackCompleted(JSON.stringify({ status: "success", pageNumber: pageNumber, msg: "filled" }));
		if (submit) {
			submit.click();
		} else if (last) {
			last.focus();
			app.emulateSubmitEnterKey();
		}
	};

	/* The card fill panel: remembers the field the user last focused, and fills it. */
	w.addOnFocusListeners = function () {
		if (!w.gardalioFocusListener) {
			w.gardalioFocusListener = function (ev) {
				if (isLoginField(ev.target)) {
					w.gardalioFocused = ev.target;
				}
			};
			d.addEventListener("focusin", w.gardalioFocusListener, true);
		}
		if (isLoginField(d.activeElement)) {
			w.gardalioFocused = d.activeElement;
		}
	};

	w.setCCVal = function (value) {
		var el = isLoginField(d.activeElement) ? d.activeElement : w.gardalioFocused;
		if (el) {
			setValue(el, value);
		}
	};
})(window, document);
