// Stand-in for the game's entry point: starts the game with the mods, then reads one action per line from standard
// input and prints what the player sees. Run it through the stand-in loader that applies the mods' mixins
// (-Djava.system.class.loader=net.neoforged.fml.startup.GameClassLoader), as run.sh does.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class Main {
    private static final String HELP = String.join("\n",
            "actions: /<command> | give <item> [count] | wear <item> [head|chest|legs|feet] | hold <item|nothing> [offhand]",
            "  press|keydown|keyup <key mapping name, its last part, or ctrl|shift|space|tab|esc|a-z> | scroll <delta>",
            "  left | right | use | look <yaw> [pitch] | spawn <entity> [distance] | hurt <amount> [mob entity]",
            "  effect <effect> [seconds] [amplifier] | mode survival|creative | respawn | relog | loot <function id> <json> | config | button <label>",
            "  tick [n] | status | hud | help | quit");

    public static void main(String[] args) throws Exception {
        Path gameDir = Paths.get("run");
        List<String> mods = new ArrayList<>();
        // Only --gameDir and --mods (a comma-separated list) are read here, and any other argument
        // is skipped; the game's own Main takes many more options, such as --username and
        // --version.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Paths.get(args[++i]);
            else if (args[i].equals("--mods")) mods.addAll(List.of(args[++i].split(",")));
        }
        Game game = Game.start(gameDir, mods);
        game.drainMessages().forEach(System.out::println);
        System.out.println("Ready. Type help for the actions.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) break;
            if (line.trim().equals("help")) {
                System.out.println(HELP);
                continue;
            }
            try {
                game.run(line).forEach(System.out::println);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        game.server.stop();
    }

    private Main() { }
}
