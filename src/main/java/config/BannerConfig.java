package config;

/**
 * A config block that FAdsParams holds (the lanbezo V3 engine); nothing reads a member of it yet.
 */
public class BannerConfig {
}
