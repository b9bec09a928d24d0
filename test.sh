#!/usr/bin/env bash
# Builds every module and runs all tests against the servers the tests need:
# Redis (6379), Samba (4450), the s3rver S3 server (4568) and the Azurite blob emulator (10000),
# all on 127.0.0.1. Installs what is missing, starts the servers, runs `mvn -B verify`, stops them.
#   ./test.sh          install, start, verify, stop
#   ./test.sh start    install and start the servers only (stop them with ./test.sh stop)
#   ./test.sh stop     stop servers started by "./test.sh start"
set -euo pipefail
ROOT=$(cd "$(dirname "$0")" && pwd)
RUN="$ROOT/.servers/run"          # server data, logs and pids
NPM="$ROOT/.servers/npm"              # npm packages of the build
SMB_USER=mimefen SMB_PASSWORD=mimefen SMB_SHARE=mimefen

install() {
    local missing=()
    command -v redis-server >/dev/null || missing+=(redis-server)
    command -v smbd >/dev/null || missing+=(samba)
    if [ ${#missing[@]} -gt 0 ]; then
        export DEBIAN_FRONTEND=noninteractive
        apt-get update -q && apt-get install -y -q "${missing[@]}"
    fi
    if [ ! -x "$NPM/node_modules/.bin/s3rver" ] || [ ! -x "$NPM/node_modules/.bin/azurite-blob" ]; then
        mkdir -p "$NPM"
        npm install --prefix "$NPM" --no-audit --no-fund --loglevel=error s3rver@3.7.1 azurite@3.35.0
    fi
}

wait_port() { # $1 = port, $2 = name
    for _ in $(seq 1 60); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; then return 0; fi
        sleep 0.5
    done
    echo "$2 did not start on port $1" >&2
    return 1
}

start_samba() {
    local dir="$RUN/samba"
    mkdir -p "$dir"/{share,private,lock,state,cache,pid,log}
    cat > "$dir/smb.conf" <<CONF
[global]
    smb ports = 4450
    interfaces = 127.0.0.1
    bind interfaces only = yes
    server min protocol = SMB2
    private dir = $dir/private
    lock directory = $dir/lock
    state directory = $dir/state
    cache directory = $dir/cache
    pid directory = $dir/pid
    log file = $dir/log/smbd.log
    disable spoolss = yes
    load printers = no
[$SMB_SHARE]
    path = $dir/share
    read only = no
    valid users = $SMB_USER
    force user = root
CONF
    id "$SMB_USER" >/dev/null 2>&1 || useradd -M "$SMB_USER"
    printf '%s\n%s\n' "$SMB_PASSWORD" "$SMB_PASSWORD" | smbpasswd -c "$dir/smb.conf" -s -a "$SMB_USER" >/dev/null
    smbd -s "$dir/smb.conf" -D
    wait_port 4450 smbd
}

start() {
    install
    stop
    mkdir -p "$RUN"
    redis-server --bind 127.0.0.1 --port 6379 --save '' --appendonly no --daemonize yes \
        --pidfile "$RUN/redis.pid" --logfile "$RUN/redis.log"
    wait_port 6379 redis
    start_samba
    mkdir -p "$RUN/s3"
    "$NPM/node_modules/.bin/s3rver" -d "$RUN/s3" -a 127.0.0.1 -p 4568 --silent > "$RUN/s3rver.log" 2>&1 &
    echo $! > "$RUN/s3rver.pid"
    wait_port 4568 s3rver
    "$NPM/node_modules/.bin/azurite-blob" --blobHost 127.0.0.1 --blobPort 10000 --inMemoryPersistence \
        --silent --loose --skipApiVersionCheck > "$RUN/azurite.log" 2>&1 &
    echo $! > "$RUN/azurite.pid"
    wait_port 10000 azurite
}

stop() {
    for pidfile in "$RUN"/redis.pid "$RUN"/samba/pid/smbd.pid "$RUN"/s3rver.pid "$RUN"/azurite.pid; do
        if [ -f "$pidfile" ]; then
            local pid; pid=$(cat "$pidfile")
            kill "$pid" 2>/dev/null || true
            # wait until it has freed its port, so that a start right after finds it free
            for _ in $(seq 1 40); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
            rm -f "$pidfile"
        fi
    done
    return 0
}

case "${1:-all}" in
    start) start ;;
    stop) stop ;;
    all)
        start
        trap stop EXIT
        cd "$ROOT" && mvn -B verify
        ;;
    *) echo "usage: $0 [start|stop]" >&2; exit 2 ;;
esac
