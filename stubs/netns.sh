#!/usr/bin/env bash
# Stand-in for a data-centre network: makes (once) the network namespace f27f, whose loopback also
# holds a private (site-local) IPv4 address, and runs the given command inside it.
# Usage: stubs/netns.sh CMD [ARGS...]
set -e
NS=f27f
if ! ip netns list | grep -qw "$NS"; then
    ip netns add "$NS"
    ip -n "$NS" link set lo up
    ip -n "$NS" addr add 10.27.27.27/32 dev lo
fi
exec ip netns exec "$NS" "$@"
