package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A main of the project run as its users run it from the command line: in a child JVM with the class path of the
 * tests, its standard error merged into its output.
 *
 * @param exitCode the exit code of the JVM
 * @param output what the main printed
 */
public record MainRun(int exitCode, String output) {

	/**
	 * @param options the options of the JVM, e.g. <code>-Duser.home=DIR</code>
	 * @param mainClass the class whose main runs
	 * @param args the arguments of the main
	 * @return the command, its standard error merged into its output
	 */
	public static ProcessBuilder command(List<String> options, Class<?> mainClass, String... args) {
		List<String> command = new ArrayList<>();
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.addAll(options);
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	/**
	 * Runs a command to its end, which comes within a minute.
	 *
	 * @param command the command
	 * @return its exit code and output
	 * @throws IOException if the command cannot start
	 * @throws InterruptedException if interrupted while waiting
	 */
	public static MainRun run(ProcessBuilder command) throws IOException, InterruptedException {
		Process process = command.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
		return new MainRun(process.exitValue(), output);
	}

	/**
	 * Runs a main in the current directory, with no options of the JVM.
	 *
	 * @param mainClass the class whose main runs
	 * @param args the arguments of the main
	 * @return its exit code and output
	 * @throws IOException if the JVM cannot start
	 * @throws InterruptedException if interrupted while waiting
	 */
	public static MainRun run(Class<?> mainClass, String... args) throws IOException, InterruptedException {
		return run(command(List.of(), mainClass, args));
	}
}
