# Shared by the accesschk.exe and icacls stand-ins: the Windows-style access entries of a folder, computed
# from its owner, group and other permission bits (others as BUILTIN\Users, owner and group under the
# domain named by the USERDOMAIN environment variable, as on Windows). Prints "rwx-bits name" lines.
entries() {
	set -- $(stat -c '%a %U %G' "$1")
	mode=$(printf '%03d' "$1")
	mode=${mode#"${mode%???}"}
	domain=${USERDOMAIN:-WORKGROUP}
	m=${mode#?}
	printf '%s %s\\%s\n' "${mode%??}" "$domain" "$2" "${m%?}" "$domain" "$3" "${mode#??}" BUILTIN Users
}
folders() { # path recurse
	if [ -n "$2" ]; then find "$1" -type d; else echo "$1"; fi
}
