#!/usr/bin/perl
# Stand-in for the site's check-site script: the site the watchdog watches is another program, so
# this only checks whether something answers on the site's port on this machine and prints the
# answer. The watchdog runs it with perlPath and passes site.port as its argument.
use strict;
use warnings;
use IO::Socket::INET;

my $port = shift @ARGV;
die "usage: checksite.pl <site port>\n" unless defined $port && $port =~ /^\d+$/;

my $socket = IO::Socket::INET->new(PeerAddr => '127.0.0.1', PeerPort => $port, Proto => 'tcp', Timeout => 10);
if ($socket) {
    close($socket);
    print "Site answers on port $port\n";
} else {
    print "Site does not answer on port $port\n";
}
exit 0;
