/*
 * Remote calls, served as "js3" by org.xx.armory.web.res.EmbeddedRes after my.js: Sys.rpc(verb, url, params,
 * done, fail) sends params url-encoded (in the query string for GET) and hands the JSON answer to done, or the
 * status and text to fail.
 */
(function(Sys) {
    "use strict";

    Sys.rpc = function(verb, url, params, done, fail) {
        var xhr = new XMLHttpRequest();
        var body = [];
        var key;
        for (key in params || {}) {
            body.push(encodeURIComponent(key) + "=" + encodeURIComponent(params[key]));
        }
        var query = body.join("&");
        if (verb === "GET" && query) {
            url += (url.indexOf("?") < 0 ? "?" : "&") + query;
            query = "";
        }
        xhr.open(verb, url, true);
        xhr.setRequestHeader("Accept", "application/json");
        xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        xhr.onreadystatechange = function() {
            if (xhr.readyState !== 4) {
                return;
            }
            if (xhr.status >= 200 && xhr.status < 300) {
                if (done) {
                    done(xhr.responseText ? JSON.parse(xhr.responseText) : null);
                }
            } else if (fail) {
                fail(xhr.status, xhr.responseText);
            }
        };
        xhr.send(query || null);
    };
})(this.Sys);
