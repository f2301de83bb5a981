#!/bin/sh
# Starts what the mDNS explorer needs when it is not running: the system D-Bus and avahi-daemon,
# the latter kept to loopback by avahi-daemon.conf next to this script.
set -e
conf="$(dirname "$0")/avahi-daemon.conf"
if ! dbus-send --system --dest=org.freedesktop.DBus / org.freedesktop.DBus.Peer.Ping 2>/dev/null; then
    mkdir -p /run/dbus
    rm -f /run/dbus/pid
    dbus-daemon --system --fork
fi
if ! avahi-daemon -c; then
    avahi-daemon -f "$conf" -D
    sleep 1
fi
