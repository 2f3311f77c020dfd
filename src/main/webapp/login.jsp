<!DOCTYPE html>
<!-- Admin web login: posts login-name and login-pass (Base64 of the hex SHA-256 digest of the password) to
     "login"; AuthentificationService sends administrators on to index.jsp. On a denied login it shows this page
     with the error message and the progress bar visible and the button hidden. -->
<html>
<head>
<meta charset="UTF-8">
<title>mediatrix - Anmeldung</title>
<script>
function digest(form) {
  var pass = form.elements["login-pass-plain"].value;
  crypto.subtle.digest("SHA-256", new TextEncoder().encode(pass)).then(function (hash) {
    var hex = Array.prototype.map.call(new Uint8Array(hash), function (b) {
      return ("0" + b.toString(16)).slice(-2);
    }).join("");
    form.elements["login-pass"].value = btoa(hex);
    form.elements["login-pass-plain"].value = "";
    form.submit();
  });
  return false;
}
</script>
</head>
<body>
<h1>mediatrix</h1>
<form action="login" method="post" onsubmit="return digest(this)">
  <p id="form-error-message" style="display: none;">Anmeldung verweigert. Bitte warten Sie und versuchen Sie es erneut.</p>
  <p><label>Anmeldename <input type="text" id="login-name" name="login-name"></label></p>
  <p><label>Kennwort <input type="password" name="login-pass-plain"></label></p>
  <input type="hidden" name="login-pass">
  <input type="hidden" name="language" value="de">
  <p id="progressbar" style="display: none;">Bitte warten ...</p>
  <p><input type="submit" id="submitButton" value="Anmelden"></p>
</form>
</body>
</html>
