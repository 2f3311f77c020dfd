<!DOCTYPE html>
<!-- Start page of the admin web login (AuthentificationService redirects here after login and logout). -->
<html>
<head>
<meta charset="UTF-8">
<title>mediatrix</title>
</head>
<body>
<h1>mediatrix</h1>
<ul>
  <li><a href="login.jsp">Anmelden</a></li>
  <li><a href="healthcheck">Health-Check</a> (nach der Anmeldung als Administrator)</li>
</ul>
<form action="logout" method="post"><input type="submit" value="Abmelden"></form>
</body>
</html>
