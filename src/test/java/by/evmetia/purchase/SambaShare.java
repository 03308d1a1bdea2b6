/*
 * Starts a private smbd for one test and stops it on close. The constructor writes an smb.conf
 * into work that keeps every state, lock, cache and log path under work and shares the given
 * folder as obmen. It then adds USER with PASSWORD through smbpasswd, starts smbd and waits until
 * its port accepts connections. Any failure throws with the captured process output.
 */
package by.evmetia.purchase;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Debian's Samba serving one share on 127.0.0.1 that only {@link #USER} may open, with SMB1 (NT1)
 * allowed for jcifs 1.3.17. Started by the test that needs it and stopped after it.
 */
class SambaShare implements AutoCloseable {
    static final int PORT = 1445;
    static final String USER = "root";
    static final String PASSWORD = "obmen-pass";
    private final Process smbd;

    SambaShare(File share, File work) throws Exception {
        // Every directory smbd writes to is placed under work.
        String state = work.getPath();
        String conf = String.join("\n",
                "[global]",
                "server role = standalone server",
                "server min protocol = NT1",
                "ntlm auth = yes",
                "smb ports = " + PORT,
                "interfaces = 127.0.0.1",
                "bind interfaces only = yes",
                "disable netbios = yes",
                "load printers = no",
                "printcap name = /dev/null",
                "disable spoolss = yes",
                "pid directory = " + state,
                "lock directory = " + state,
                "state directory = " + state,
                "cache directory = " + state,
                "private dir = " + state,
                "ncalrpc dir = " + state + "/ncalrpc",
                "log file = " + state + "/smbd.log",
                "[obmen]",
                "path = " + share.getPath(),
                "guest ok = no",
                "valid users = " + USER,
                "read only = no",
                "");
        File file = new File(work, "smb.conf");
        Files.write(file.toPath(), conf.getBytes());
        // -s makes smbpasswd read the password from standard input, given twice below as new
        // password and confirmation; its output goes to smbpasswd.out for the error message.
        Process smbpasswd = new ProcessBuilder("smbpasswd", "-c", file.getPath(), "-s", "-a", USER)
                .redirectErrorStream(true).redirectOutput(new File(work, "smbpasswd.out")).start();
        smbpasswd.getOutputStream().write((PASSWORD + "\n" + PASSWORD + "\n").getBytes());
        // Closing standard input lets smbpasswd see the end of its input before waitFor.
        smbpasswd.getOutputStream().close();
        if (smbpasswd.waitFor() != 0) {
            throw new IllegalStateException("smbpasswd failed: " + new String(Files.readAllBytes(new File(work, "smbpasswd.out").toPath())));
        }
        // --foreground keeps smbd as this child process, so destroy in close stops the server
        // itself.
        smbd = new ProcessBuilder("smbd", "--foreground", "--configfile=" + file.getPath())
                .redirectErrorStream(true).redirectOutput(new File(work, "smbd.out")).start();
        // Polls the port up to 100 times, 100 ms apart, about ten seconds in all; the first
        // successful connection ends the constructor.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // smbd is stopped before throwing, so a failed start leaves no process running.
        close();
        throw new IllegalStateException("smbd did not start: " + new String(Files.readAllBytes(new File(work, "smbd.out").toPath())));
    }

    @Override
    public void close() throws InterruptedException {
        smbd.destroy();
        // waitFor blocks until smbd has exited, so close does not return while the server still
        // runs.
        smbd.waitFor();
    }
}
