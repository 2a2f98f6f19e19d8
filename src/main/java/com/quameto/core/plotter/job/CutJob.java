package com.quameto.core.plotter.job;

/** Un trabajo de corte: su nombre para el usuario y los comandos PLT. */
public final class CutJob {
    private final String name;
    private final String commands;

    public CutJob(String name, String commands) {
        this.name = name;
        this.commands = commands;
    }

    public String getName() { return name; }
    public String getCommands() { return commands; }
}
