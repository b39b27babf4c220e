#!/bin/sh
# Stand-in for the site's group-listing script, run by the login as "CMD /C groups.bat <user>": prints the
# user's groups, one a line; here the local system's groups of that user, none for a directory-only user.
id -Gn "$1" 2>/dev/null | tr ' ' '\n'
