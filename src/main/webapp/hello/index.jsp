<%@ page contentType="text/html" import="net.jalmetor.launcher.util.AppletTagGenerator" %>
<html>
<head><title>Hello World</title></head>
<body>
<p>Hello World is installed and started by the launcher below.</p>
<%= AppletTagGenerator.generateInstallerAppletTags(request, application) %>
</body>
</html>
