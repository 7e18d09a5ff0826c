package brinetro.docker;

/**
 * Quick yes/no checks for the Docker command line and its daemon, both going through DockerUtil so
 * one lookup decides which docker command is used.
 */
public final class DockerChecks {
  private DockerChecks() {}

  /** The docker command (a name on PATH or an absolute path), or null when there is none. */
  public static String getDockerCliPath() {
    return DockerUtil.resolveDockerCli();
  }

  /** True when the daemon answers `docker info`, with the user's environment or a neutral one. */
  public static boolean isDockerDaemonAvailable() {
    String docker = getDockerCliPath();
    return docker != null && (DockerUtil.dockerInfoOk(docker, false) || DockerUtil.dockerInfoOk(docker, true));
  }
}
