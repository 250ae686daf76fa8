package net.fabricmc.loader.impl;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/** Stand-in for the loader's Mixin logger: warnings and errors go to standard error. */
final class StandErrLogger extends LoggerAdapterAbstract {
    StandErrLogger(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "stderr";
    }

    @Override
    public void catching(Level level, Throwable throwable) {
        log(level, "Catching", throwable);
    }

    @Override
    public void log(Level level, String message, Object... parameters) {
        // Info, debug and trace messages are dropped here, so only fatal, error and warn output
        // appears; the loader's own Mixin logger passes info on to its log.
        if (level.ordinal() > Level.WARN.ordinal()) return;
        FormattedMessage formatted = new FormattedMessage(message, parameters);
        System.err.println("[Mixin/" + level + "] " + formatted.getMessage());
        if (formatted.hasThrowable()) formatted.getThrowable().printStackTrace();
    }

    @Override
    public void log(Level level, String message, Throwable throwable) {
        if (level.ordinal() > Level.WARN.ordinal()) return;
        System.err.println("[Mixin/" + level + "] " + message);
        if (throwable != null) throwable.printStackTrace();
    }

    @Override
    public <T extends Throwable> T throwing(T throwable) {
        log(Level.WARN, "Throwing", throwable);
        return throwable;
    }
}
