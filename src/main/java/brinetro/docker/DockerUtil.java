package brinetro.docker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Handles Docker-related utilities such as building images and running containers.
 * This includes locating the Docker CLI, checking Docker availability,
 * building images and running containers with the Docker command line.
 */
public final class DockerUtil {
  private DockerUtil() {}

  /* Resolve docker CLI path: return "docker" or an absolute path; null if not found */ 
  public static String resolveDockerCli() {
    // 0) the command named by the ads.docker setting (-Dads.docker=/path/to/docker)
    String set = System.getProperty("ads.docker");
    if (set != null && cmdOk(new String[] { set, "--version" }, true)) return set;
    // 1) try PATH
    if (cmdOk(new String[] { "docker", "--version" }, true)) return "docker";

    String os = osName();
    String[] cands;
    if (os.contains("win")) {
      cands = new String[]{
        "C:\\Program Files\\Docker\\Docker\\resources\\bin\\docker.exe",
        "C:\\Program Files\\Docker\\Docker\\resources\\bin\\com.docker.cli.exe",
        "C:\\ProgramData\\chocolatey\\bin\\docker.exe"
      };
    } else if (isMac()) {
      cands = new String[]{
        "/opt/homebrew/bin/docker",
        "/usr/local/bin/docker",
        "/Applications/Docker.app/Contents/Resources/bin/docker"
      };
    } else {
      cands = new String[]{
        "/usr/bin/docker",
        "/usr/local/bin/docker",
        "/snap/bin/docker"
      };
    }
    for (String c : cands) {
      // Checking canExecute first avoids spawning a process for paths that do not exist.
      if (new File(c).canExecute() && cmdOk(new String[]{c, "--version"}, true)) return c;
    }
    return null; // not found
  }

  /* Wait until the Docker daemon responds, for at most timeoutSeconds */
  public static boolean waitForDaemon(String docker, int timeoutSeconds, java.util.function.Consumer<String> log) {
    // Each loop runs two probes of up to 8s each, so the call can overrun timeoutSeconds by about
    // 16s plus the sleep. The sleeps run 1s, 2s, then 3s.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
    int attempt = 0;
    while (System.nanoTime() < deadline) {
      attempt++;

      // 1) Try as-is (interactive)
      CmdResult rUser = run(new ProcessBuilder(docker, "info"), 8, /*neutralizeEnv=*/false, /*mac=*/true, null);
      if (rUser.exitCode == 0) return true;

      // 2) Retry with neutral env (CI-friendly)
      CmdResult rNeutral = run(new ProcessBuilder(docker, "info"), 8, /*neutralizeEnv=*/true, /*mac=*/true, null);
      if (rNeutral.exitCode == 0) return true;

      // Logs only once, on the first failed round, showing the neutral probe's first line.
      if (attempt == 1 && log != null) {
        log.accept("Waiting for Docker daemon... (" + firstLine(rNeutral.output) + ")\n");
      }
      // small backoff
      try { Thread.sleep(Math.min(attempt, 3) * 1000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }
    return false;
  }

  public static boolean imageExists(String docker, String imageName) {
    // 1) Try as-is
    CmdResult rUser = run(new ProcessBuilder(docker, "image", "inspect", imageName, "--format", "{{.Id}}"), 8, false, true, null);
    // Exit 0 alone is not enough; the image ID must also be printed.
    if (rUser.exitCode == 0 && rUser.output != null && !rUser.output.trim().isEmpty()) return true;

    // 2) Retry with neutral env
    CmdResult rNeutral = run(new ProcessBuilder(docker, "image", "inspect", imageName, "--format", "{{.Id}}"), 8, true, true, null);
    return rNeutral.exitCode == 0 && rNeutral.output != null && !rNeutral.output.trim().isEmpty();
  }

  public static int buildImage(String docker, String contextDir, String imageName,
                               boolean bypassCredentialHelper,
                               java.util.function.Consumer<String> log) throws Exception {
    if (log != null) log.accept("Diagnosing Docker context...\n");

    // Try parseable listing first; on failure, fall back to Endpoints.docker.Host
    CmdResult ctx = run(new ProcessBuilder(
            docker, "context", "ls", "--format", "{{.Current}} {{.Name}} {{.DockerEndpoint}}"), 8, false, true, null);
    // A non-zero exit or a template error in the output switches to the other endpoint field name.
    // The error text can appear even when the exit code is 0.
    if (ctx.exitCode != 0 || (ctx.output != null && ctx.output.contains("template parsing error"))) {
      ctx = run(new ProcessBuilder(
              docker, "context", "ls", "--format", "{{.Current}} {{.Name}} {{.Endpoints.docker.Host}}"), 8, false, true, null);
    }
    if (log != null) {
      if (ctx.exitCode == 0) log.accept("docker context ls:\n" + ctx.output + "\n");
      else log.accept("docker context ls unavailable: " + firstLine(ctx.output) + "\n");
    }

    // Extract current context and endpoint from whatever format we got
    String currentCtx = parseCurrentContextName(ctx.output);
    String currentEp  = parseCurrentContextEndpoint(ctx.output);

    // Build
    ProcessBuilder pb = new ProcessBuilder(docker, "build", "--platform=linux/amd64", "-t", imageName, ".")
            .directory(new java.io.File(contextDir))
            .redirectErrorStream(true);

    Map<String, String> env = pb.environment();
    augmentMacPath(env);

    // Pick env: prefer user if interactive; neutral if CI stubs
    boolean userOk    = run(new ProcessBuilder(docker, "info"), 8, false, true, null).exitCode == 0;
    boolean neutOk    = run(new ProcessBuilder(docker, "info"), 8, true,  true, null).exitCode == 0;

    if (!userOk && !neutOk) {
      if (log != null) log.accept("No reachable Docker daemon (user or neutral env). Is Docker running?\n");
      return 1;
    }
    // The case where both probes fail has already returned 1, so at this point this equals userOk;
    // the neutral env is used only when the user env fails and the neutral one works.
    boolean keepUserEnv = userOk || !neutOk;

    if (!keepUserEnv) {
      env.remove("DOCKER_HOST");
      env.remove("DOCKER_CONTEXT");
    } else {
      if (currentCtx != null && !currentCtx.isEmpty()) env.put("DOCKER_CONTEXT", currentCtx);
      if (currentEp != null && currentEp.startsWith("unix://")) env.put("DOCKER_HOST", currentEp);
    }

    if (log != null) {
      log.accept("Using " + (keepUserEnv ? "user" : "neutral") + " Docker env. "
              + "DOCKER_CONTEXT=" + env.get("DOCKER_CONTEXT") + " DOCKER_HOST=" + env.get("DOCKER_HOST") + "\n");
    }

    // neutral DOCKER_CONFIG to bypass credential helpers if desired
    Path tempCfgDir = null;
    int code;
    try {
      if (bypassCredentialHelper) {
        // An empty auths map with no credsStore means no credential helper is invoked during the
        // build.
        tempCfgDir = Files.createTempDirectory("docker-config");
        Files.write(tempCfgDir.resolve("config.json"),
                "{ \"auths\": {} }\n".getBytes(StandardCharsets.UTF_8));
        env.put("DOCKER_CONFIG", tempCfgDir.toString());
      }

      Process p = pb.start();
      // The output is drained on its own thread before waitFor, because a child whose merged
      // stdout/stderr pipe fills up would block and waitFor would never return.
      streamTo(log, p.getInputStream());
      // This waits with no timeout. Log lines can still arrive after it returns, since a separate
      // thread reads them.
      code = p.waitFor();
    } finally {
      // Deletion failures are ignored, so a leftover temp dir never changes the returned exit code.
      if (tempCfgDir != null) { try { deleteRecursive(tempCfgDir); } catch (Exception ignored) {} }
    }
    return code;
  }

  // Small probe helper to decide whether user env works
  private static boolean decideKeepUserDockerEnv(String docker) {
    CmdResult rUser = run(new ProcessBuilder(docker, "info"), 8, false, true, null);
    if (rUser.exitCode == 0) return true;
    CmdResult rNeutral = run(new ProcessBuilder(docker, "info"), 8, true, true, null);
    // Returns true when the user probe works or when both probes fail.
    return rNeutral.exitCode != 0; // keep user if neutral also fails (so we surface real error)
  }

  /* ---------------- helpers ---------------- */

  private static void streamTo(java.util.function.Consumer<String> log, InputStream in) {
    if (log == null) {
      // Discard output so the child doesn't block on a full pipe
      new Thread(() -> {
        try (InputStream input = in) {
          byte[] buf = new byte[8192];
          while (input.read(buf) != -1) {
            // discard
          }
        } catch (IOException ignored) {}
      }, "docker-stream-drain").start();
      return;
    }

    new Thread(() -> {
      try (java.io.BufferedReader r =
             new java.io.BufferedReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8))) {
        String line;
        while ((line = r.readLine()) != null) log.accept(line + "\n");
      } catch (IOException ignored) {}
    }, "docker-stream-log").start();
  }

  /**
   * exitCode stays -1 for a timeout or a start failure, which callers treat as not OK.
   */
  private static class CmdResult { int exitCode = -1; String output = ""; }
  
  /**
   * A timeoutSec of 0 or less falls back to 8s. The caller's ProcessBuilder environment is
   * modified in place.
   */
  private static CmdResult run(ProcessBuilder pb, int timeoutSec, boolean neutralizeEnv, boolean augmentMacPath, String dockerConfigOverride) {
    CmdResult r = new CmdResult();
    Process p = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    Thread gobbler = null;

    try {
      var env = pb.environment();
      if (neutralizeEnv) {
        env.remove("DOCKER_HOST");
        env.remove("DOCKER_CONTEXT");
      }
      if (dockerConfigOverride != null) {
        // point to a temp (empty) docker config so no credential helpers are involved
        env.put("DOCKER_CONFIG", dockerConfigOverride);
      }
      if (augmentMacPath) augmentMacPath(env);

      pb.redirectErrorStream(true);
      p = pb.start();

      // Drain ALL output ASAP (prevent back-pressure / deadlocks)
      InputStream in = p.getInputStream();
      // Output is read concurrently so the child never stalls on a full pipe. stderr is merged, so
      // one reader covers both streams.
      gobbler = new Thread(() -> {
        try (InputStream s = in) { in.transferTo(bos); } catch (IOException ignored) {}
      }, "proc-gobbler");
      gobbler.start();

      // Wait with timeout
      boolean done = p.waitFor(timeoutSec > 0 ? timeoutSec : 8, TimeUnit.SECONDS);
      if (!done) {
        p.destroyForcibly();
        r.exitCode = -1;
      } else {
        r.exitCode = p.exitValue();
      }
      // Waits at most 1s for the reader, so output after a forced kill may be partial.
      if (gobbler.isAlive()) {
        try { gobbler.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      }
      r.output = bos.toString(StandardCharsets.UTF_8);
      return r;
    } catch (Exception e) {
      if (p != null) p.destroyForcibly();
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      r.exitCode = -1;
      // The exception text becomes the output, so firstLine can still report why the probe failed.
      r.output = e.toString();
      return r;
    }
  }

  private static boolean cmdOk(String[] cmd, boolean augmentMacPath) {
    try {
      var pb = new ProcessBuilder(cmd).redirectErrorStream(true);
      if (augmentMacPath) augmentMacPath(pb.environment());
      var p = pb.start();
      boolean done = p.waitFor(6, TimeUnit.SECONDS);
      if (!done) p.destroyForcibly();
      return done && p.exitValue() == 0;
    } catch (Exception e) { return false; }
  }

  private static void augmentMacPath(java.util.Map<String,String> env) {
    if (!isMac()) return;
    String path = env.getOrDefault("PATH", "");
    String extra = "/opt/homebrew/bin:/usr/local/bin:"
                 + "/Applications/Docker.app/Contents/MacOS:"
                 + "/Applications/Docker.app/Contents/Resources/bin";
    // This keeps the function idempotent: repeated calls do not keep appending. The extra dirs go
    // after the existing PATH, so user entries win. For example, "/usr/bin" becomes
    // "/usr/bin:/opt/homebrew/bin:...".
    if (!path.contains("/Applications/Docker.app/Contents/MacOS")) {
      env.put("PATH", path + (path.isEmpty() ? "" : File.pathSeparator) + extra);
    }
  }

  private static void deleteRecursive(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    // Reverse order deletes children before their parent directories.
    try (java.util.stream.Stream<Path> walk = Files.walk(dir)) {
      walk.sorted(Comparator.reverseOrder())
          .forEach(p -> { try { Files.deleteIfExists(p); } catch (IOException ignored) {} });
    }
  }

  private static boolean isMac() { return osName().contains("mac"); }
  /**
   * Locale.ROOT keeps lowercasing independent of the default locale.
   */
  private static String osName() { return System.getProperty("os.name").toLowerCase(Locale.ROOT); }

  private static String firstLine(String s) {
    if (s == null) return "";
    // Removing CR makes Windows CRLF output yield a clean first line.
    s = s.replace("\r", "").trim();
    int nl = s.indexOf('\n');
    return (nl >= 0) ? s.substring(0, nl) : s;
  }

  private static String parseCurrentContextName(String contextLsOutput) {
    if (contextLsOutput == null) return null;
    for (String line : contextLsOutput.split("\\R")) {
      line = line.trim();
      if (line.startsWith("true ")) {
        String[] parts = line.split("\\s+");
        if (parts.length >= 2) return parts[1]; // name
      }
    }
    return null;
  }

  private static String parseCurrentContextEndpoint(String contextLsOutput) {
    if (contextLsOutput == null) return null;
    for (String line : contextLsOutput.split("\\R")) {
      line = line.trim();
      if (line.startsWith("true ")) {
        String[] parts = line.split("\\s+");
        // Returns null when the endpoint column is empty or missing, so line 137 leaves
        // DOCKER_HOST untouched.
        if (parts.length >= 3) return parts[2]; // endpoint host (if present)
      }
    }
    return null;
  }

  /**
   * Run a container with the given image/command, mounting a host folder as the working directory.
   * @param dockerPath docker CLI path
   * @param preferUserEnv whether to keep the user's DOCKER_* environment
   * @param name container name
   * @param cpus number of CPUs
   * @param envVars environment variables (may be null/empty)
   * @param volumeHostPath host folder to mount
   * @param workDirInContainer mount point and working directory in the container
   * @param image image to run
   * @param cmd command (argv) to run in the container (e.g., ["/bin/bash", "-lc", "..."])
   * @param log output sink (may be null)
   * @return the exit code of docker run, or 1 if it could not be started
   */
  public static int runContainer(String dockerPath,
                               boolean preferUserEnv,      // decide whether to keep user DOCKER_* like we do in build
                               String name,
                               int cpus,
                               Map<String, String> envVars,
                               String volumeHostPath,
                               String workDirInContainer,
                               String image,
                               List<String> cmd,
                               Consumer<String> log) {
  try {
    List<String> args = new ArrayList<>();
    args.add(dockerPath);
    args.add("run");
    args.add("--rm");
    args.add("--name"); args.add(name);
    // never use host net
    args.add("--network"); args.add("none");
    args.add("--cpus");    args.add(String.valueOf(cpus));

    if (envVars != null) {
      for (Map.Entry<String, String> e : envVars.entrySet()) {
        // Each -e is a separate argv element with no shell, so spaces in values are kept as is.
        args.add("-e"); args.add(e.getKey() + "=" + e.getValue());
      }
    }
    args.add("-v"); args.add(volumeHostPath + ":" + workDirInContainer + ":rw");
    args.add("-w"); args.add(workDirInContainer);
    args.add(image);
    // Anything after the image replaces the image's default command.
    if (cmd != null) args.addAll(cmd);

    ProcessBuilder pb = new ProcessBuilder(args).redirectErrorStream(true);

    // Mac PATH nicety + env neutralization
    Map<String,String> env = pb.environment();
    augmentMacPath(env);
    // Unlike buildImage, the current context is not pinned here; the user's DOCKER_* are either
    // kept as is or removed.
    if (!preferUserEnv) {
      env.remove("DOCKER_HOST");
      env.remove("DOCKER_CONTEXT");
    }

    if (log != null) {
      // The joined string is only for display; the process receives the argv list unquoted.
      log.accept("Exec: " + String.join(" ", args) + "\n");
      log.accept("Env DOCKER_CONTEXT=" + env.get("DOCKER_CONTEXT") + " DOCKER_HOST=" + env.get("DOCKER_HOST") + "\n");
    }

    Process p = pb.start();
    streamTo(log, p.getInputStream());
    return p.waitFor();
  } catch (Exception e) {
    if (log != null) log.accept("[ERROR] runContainer failed: " + e + "\n");
    // Any failure, including a failed start, returns 1, the same as a container that exits with 1.
    return 1;
  }
}

  /* Quick probe to help decide user vs neutral env */
  public static boolean dockerInfoOk(String docker, boolean neutralizeEnv) {
    CmdResult r = run(new ProcessBuilder(docker, "info"), 8, neutralizeEnv, true, null);
    return r.exitCode == 0;
  }

  /* If caller needs a decision helper */
  public static boolean preferUserEnv(String docker) {
    // prefer user if interactive; if neutral fails, keep user to surface real error
    boolean userOk = dockerInfoOk(docker, false);
    boolean neutOk = dockerInfoOk(docker, true);
    // This is the same rule as buildImage: keep the user env if it works, or if neither works, so
    // the real error shows.
    return userOk || !neutOk;
  }
}
