#!/bin/sh
# Test network for the SSTP peer (stubs/ru/valrorix/rpmobile/stubs/SstpPeer.kt). SstpSession skips a
# server's loopback addresses, so the peer listens on 198.51.100.1 (sstp-peer.example in stubs/hosts):
# an address of this machine on a veth pair of the run's own. Needs root and iproute2; .ci/run runs it.
set -e
ip -4 addr show dev rpm-sstp 2>/dev/null | grep -q 'inet 198\.51\.100\.1/' && exit 0
ip link add rpm-sstp type veth peer name rpm-sstp-end
ip addr add 198.51.100.1/32 dev rpm-sstp
ip link set rpm-sstp-end up
ip link set rpm-sstp up
