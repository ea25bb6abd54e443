package drarania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Network watch: the program runs in a network namespace of its own (a child JVM under
 * unshare -n, with the stand-in server), whose default route goes through the link d0. Taking d0
 * down aborts the connection and schedules a restore; bringing it back (link and route) restores it.
 */
public class NetworkWatchTest {
    @Test
    public void linkDownAbortsAndLinkUpRestores() throws Throwable {
        Harness.fresh();
        String java = ProcessHandle.current().info().command().get();
        // A veth pair gives d0 a link that can go down inside the namespace alone. exec replaces
        // the shell with java, which sh takes as $0, with the rest as $@.
        String net = "ip link set lo up && ip link add d0 type veth peer name d1 && ip link set d1 up && ip link set d0 up"
                + " && ip route add default dev d0 && sh stubs/openvpn/setup.sh \"$HOME/.drarania\" >&2 && exec \"$0\" \"$@\"";
        List<String> cmd = new ArrayList<>(List.of("unshare", "-n", "sh", "-c", net, java, "-cp", System.getProperty("java.class.path"),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "drarania.Drarania"));
        cmd.addAll(List.of(Vpn.ON_LAUNCH));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("STUBS_STATE", new File(Harness.HOME, "netns-stubs").getPath()); // apart from a server outside
        Process child = pb.start();
        try {
            // fresh() emptied the logs, so the counts start at zero; the second 'alive' is the
            // restored connection.
            Harness.waitLog("Mark connection 'alive'", 1, 60);
            ip(child, "ip link set d0 down");
            Harness.waitLog("has changed state: DOWN", 1, 10);
            Harness.waitLog("OpenVPN process exited", 1, 10);
            // Taking d0 down dropped its route, so the route is added again.
            ip(child, "ip link set d0 up && ip route add default dev d0");
            Harness.waitLog("Restoring connection", 1, 10);
            Harness.waitLog("Mark connection 'alive'", 2, 30);
        } finally {
            // Done before the child ends: after that, its openvpn is no longer among its
            // descendants.
            child.descendants().forEach(ProcessHandle::destroy); // its openvpn
            child.destroy();
            child.waitFor();
            // pb is reused for its environment, STUBS_STATE included; only the command changes.
            pb.command("sh", "stubs/openvpn/setup.sh", "stop").start().waitFor();
        }
    }

    private void ip(Process child, String command) throws Exception {
        Process p = new ProcessBuilder("nsenter", "-t", String.valueOf(child.pid()), "-n", "sh", "-c", command).inheritIO().start();
        assertEquals(0, p.waitFor(), command);
    }
}
