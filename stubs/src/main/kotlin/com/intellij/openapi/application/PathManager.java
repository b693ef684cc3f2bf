// Stand-in for the core's PathManager: the core's copy lacks `getSystemDir`, so this one, keeping the core's members, comes first on the class path.
package com.intellij.openapi.application;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class PathManager {
  private static String explicit(String property) {
    String value = System.getProperty(property);
    return value == null ? null : getAbsolutePath(value.replace("\"", ""));
  }

  private static String selector() { return System.getProperty("idea.paths.selector"); }

  /** The base folder named by [env], else `~/[dir]`, with the vendor's folder. */
  private static String platformPath(String env, String dir, String selector) {
    // Every system gets the Linux layout here, while the host's PathManager puts these folders
    // under the user's Library folder on macOS and under the application-data folders on Windows.
    String base = System.getenv(env);
    return (base != null ? base : System.getProperty("user.home") + File.separator + dir) + File.separator + "JetBrains" + File.separator + selector;
  }

  public static String getHomePath() { return getHomePath(true); }

  public static String getHomePath(boolean insideIde) {
    String home = explicit("idea.home.path");
    if (home == null) home = explicit("idea.home");
    if (home == null) home = getHomePathFor(PathManager.class);
    if (home == null && insideIde) throw new RuntimeException("Could not find installation home path");
    return home;
  }

  public static String getHomePathFor(Class<?> aClass) {
    Path home = getHomeDirFor(aClass);
    return home == null ? null : home.toString();
  }

  /** The nearest folder above the class's jar or class root that holds `bin/idea.properties` or `product-info.json`. */
  public static Path getHomeDirFor(Class<?> aClass) {
    for (Path dir = getJarForClass(aClass); dir != null; dir = dir.getParent()) {
      if (Files.isRegularFile(dir.resolve("bin").resolve("idea.properties")) || Files.isRegularFile(dir.resolve("product-info.json"))) return dir;
    }
    return null;
  }

  public static String getBinPath() { return getHomePath() + File.separator + "bin"; }

  public static Path getConfigDir() { return Paths.get(getConfigPath()); }

  public static String getConfigPath() {
    String path = explicit("idea.config.path");
    return path != null ? path : selector() != null ? getDefaultConfigPathFor(selector()) : getHomePath() + File.separator + "config";
  }

  public static String getDefaultConfigPathFor(String selector) { return platformPath("XDG_CONFIG_HOME", ".config", selector); }

  public static String getSystemPath() {
    String path = explicit("idea.system.path");
    return path != null ? path : selector() != null ? getDefaultSystemPathFor(selector()) : getHomePath() + File.separator + "system";
  }

  /**
   * The idea.log.path property is not read here, while the host's PathManager takes it first when
   * it is set.
   */
  public static String getLogPath() { return getSystemPath() + File.separator + "log"; }

  public static Path getSystemDir() { return Paths.get(getSystemPath()); }

  public static String getDefaultSystemPathFor(String selector) { return platformPath("XDG_CACHE_HOME", ".cache", selector); }

  public static Path getIndexRoot() {
    String path = explicit("index_root_path");
    return Paths.get(path != null ? path : getSystemPath() + File.separator + "index");
  }

  /** The class-path root (a jar or a folder) that holds [resourcePath] for [context]. */
  public static String getResourceRoot(Class<?> context, String resourcePath) {
    String relative = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
    URL url = context.getResource(resourcePath);
    if (url == null) url = ClassLoader.getSystemResource(relative);
    if (url == null) return null;
    try {
      if ("jar".equals(url.getProtocol())) {
        String file = url.getFile();
        return Paths.get(new URL(file.substring(0, file.indexOf("!/"))).toURI()).toString();
      }
      if ("file".equals(url.getProtocol())) {
        String path = Paths.get(url.toURI()).toString();
        return path.substring(0, path.length() - relative.length() - 1);
      }
    }
    catch (URISyntaxException | java.net.MalformedURLException e) {
      return null;
    }
    return null;
  }

  /**
   * The home path is returned as it is, while the host's PathManager gives the home's community
   * subfolder when there is one.
   */
  public static String getCommunityHomePath() { return getHomePath(); }

  public static String getJarPathForClass(Class<?> aClass) {
    Path jar = getJarForClass(aClass);
    return jar == null ? null : jar.toString();
  }

  public static Path getJarForClass(Class<?> aClass) {
    String root = getResourceRoot(aClass, "/" + aClass.getName().replace('.', '/') + ".class");
    return root == null ? null : Paths.get(root).toAbsolutePath();
  }

  public static String getAbsolutePath(String path) {
    if (path.startsWith("~/") || path.startsWith("~\\")) path = System.getProperty("user.home") + path.substring(1);
    return Paths.get(path).toAbsolutePath().normalize().toString();
  }
}
