<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE helpset PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN" "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<!-- The context help of the client (ManualJavaHelp): one page per help key, named <key>.html beside this file -->
<helpset version="2.0">
  <title>Mediatrix Hilfe</title>
  <maps>
    <homeID>mediatrix</homeID>
    <mapref location="jhelpmap.jhm"/>
  </maps>
</helpset>
