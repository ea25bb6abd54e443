#!/bin/sh
# Stand-in VPN server for trying Drarania on one machine (no root needed).
#
#   setup.sh HOME_DIR [HTTP_PORT]   make keys, start the server, lay the client files into HOME_DIR
#   setup.sh stop                   stop the server
#
# Keys, log and pid file go to $STUBS_STATE (default /tmp/drarania-stubs-<uid>). The server is
# server.conf of this folder on 127.0.0.1:1194/udp. Into HOME_DIR (the Drarania home, e.g.
# $HOME/.drarania) go drarania.ovpn (client.ovpn with the keys inline), servers.conf.spf and
# drarania.conf.override (sys.configFile, sys.openVPNDir; with HTTP_PORT also sys.ipUrl and
# sys.updatesServer for stubs/server.py on that port), which Drarania merges into drarania.conf at
# its next start.
set -e
here=$(cd "$(dirname "$0")" && pwd)
state=${STUBS_STATE:-/tmp/drarania-stubs-$(id -u)}

if [ "$1" = stop ]; then
    [ -f "$state/server.pid" ] && kill "$(cat "$state/server.pid")" && rm -f "$state/server.pid"
    exit 0
fi
[ -n "$1" ] || { echo "usage: $0 HOME_DIR [HTTP_PORT] | $0 stop" >&2; exit 2; }
mkdir -p "$1" "$state"
home=$(cd "$1" && pwd)
ovpn=$(command -v openvpn || echo /usr/sbin/openvpn)
cd "$state"

# A CA and a server and client certificate signed by it (made once, kept in $state).
if [ ! -f client.crt ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=drarania-stub-ca \
        -keyout ca.key -out ca.crt 2>/dev/null
    for name in server client; do
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=$name -CA ca.crt -CAkey ca.key \
            -addext keyUsage=digitalSignature,keyEncipherment -addext extendedKeyUsage=${name}Auth \
            -keyout $name.key -out $name.crt 2>/dev/null
    done
fi

if [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; then
    echo "server already running, pid $(cat server.pid)"
else
    "$ovpn" --cd "$state" --config "$here/server.conf" --daemon drarania-stub \
        --writepid "$state/server.pid" --log "$state/server.log"
    sleep 1
    kill -0 "$(cat server.pid)" 2>/dev/null || { cat server.log; exit 1; }
    echo "server started, pid $(cat server.pid), log $state/server.log"
fi

# Client files for the Drarania home.
{
    cat "$here/client.ovpn"
    echo "<ca>"; cat ca.crt; echo "</ca>"
    echo "<cert>"; cat client.crt; echo "</cert>"
    echo "<key>"; cat client.key; echo "</key>"
} > "$home/drarania.ovpn"
cp "$here/servers.conf.spf" "$home/servers.conf.spf"
{
    echo "sys.configFile=drarania.ovpn"
    echo "sys.openVPNDir=$(dirname "$ovpn")"
    if [ -n "$2" ]; then
        echo "sys.ipUrl=http://127.0.0.1:$2/ip.php"
        echo "sys.updatesServer=http://127.0.0.1:$2"
    fi
} > "$home/drarania.conf.override"
echo "client files laid into $home"
