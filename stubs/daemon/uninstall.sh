#!/bin/sh
# Stand-in for the package's .uninstall script: stops a running eveusbd and removes the package
# installed under the data root given as its argument.
root="${1:-/data}"
pidfile="$root/opt/Elvetro/eveusb/eveusbd.pid"
if [ -f "$pidfile" ]; then
	kill "$(cat "$pidfile")" 2>/dev/null && echo "eveusbd stopped"
fi
rm -rf "$root/opt/Elvetro"
echo "eveusb removed from $root"
