#!/usr/bin/env bash
# Starts the game with the mod in the stand-in host; reads actions from standard input (type help).
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/classpath.txt ] || mvn -B -q -DskipTests package
exec java -Xshare:off -Djava.system.class.loader=net.neoforged.fml.startup.GameClassLoader \
    -cp "target/classes:$(cat target/classpath.txt)" net.minecraft.client.main.Main "$@"
