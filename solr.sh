#!/usr/bin/env bash
# Runs the real Solr 3.6.2 for resdev: its war and jetty-runner come from Maven Central (mvn dependency:copy),
# served on port 8983 at /solr with the Solr home in solr/ (cores searchinfo and pageinfo).
# Usage: ./solr.sh start | stop | run COMMAND...   (run: start, COMMAND, then stop, also when COMMAND fails)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dist=$here/target/solr
url=http://localhost:8983/solr

answers() {
	curl -sf "$url/searchinfo/select?q=*:*" >/dev/null && curl -sf "$url/pageinfo/select?q=*:*" >/dev/null
}

start() {
	answers && return
	for artifact in org.apache.solr:solr:3.6.2:war org.eclipse.jetty:jetty-runner:9.2.30.v20200428; do
		mvn -q -B -N -f "$here/pom.xml" dependency:copy -Dartifact=$artifact -DoutputDirectory="$dist" -Dmdep.stripVersion=true
	done
	(cd "$here/solr" && exec java -Dsolr.solr.home=. -cp "$dist/jetty-runner.jar" org.eclipse.jetty.runner.Runner \
		--port 8983 --path /solr "$dist/solr.war" >"$dist/solr.log" 2>&1) &
	echo $! >"$dist/solr.pid"
	for _ in $(seq 120); do
		answers && return
		sleep 1
	done
	echo "Solr did not start, see $dist/solr.log" >&2
	return 1
}

stop() {
	[ -f "$dist/solr.pid" ] || return 0
	kill "$(cat "$dist/solr.pid")" 2>/dev/null || true
	while answers; do sleep 1; done
	rm -f "$dist/solr.pid"
}

case "${1:-}" in
	start) start ;;
	stop) stop ;;
	run) shift; trap stop EXIT; start; "$@" ;;
	*) echo "usage: $0 start | stop | run COMMAND..." >&2; exit 2 ;;
esac
