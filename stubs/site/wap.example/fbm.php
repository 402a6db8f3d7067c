<html>
<head><title>Feedback</title></head>
<body>
<p>Feedback: thank you for writing to us.</p>
</body>
</html>
