/*
 * Runs Main end to end on the example in README.md. It finds the first line containing "$ printf
 * '", takes the text between its first and last single quote as input with \n turned into
 * newlines, and expects the trimmed four-space-indented lines after it as output. Standard input
 * and output are swapped for in-memory streams and restored in finally, even when main throws.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.junit.Test;

/**
 * The start: feeds Main the README's example and checks that it prints what the README shows.
 */
public class MainTest {

  @Test
  public void readmeExamplePrintsWhatTheReadmeShows() throws Exception {
    List<String> readme = Files.readAllLines(Paths.get("README.md"));
    int at = 0;
    while (!readme.get(at).contains("$ printf '")) {
      at++;
    }
    String command = readme.get(at);
    String input = command.substring(command.indexOf('\'') + 1, command.lastIndexOf('\''));
    StringBuilder expected = new StringBuilder();
    for (int i = at + 1; i < readme.size() && readme.get(i).startsWith("    "); i++) {
      expected.append(readme.get(i).trim()).append('\n');
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream stdin = System.in;
    PrintStream stdout = System.out;
    System.setIn(new ByteArrayInputStream(input.replace("\\n", "\n").getBytes()));
    System.setOut(new PrintStream(out, true));
    try {
      Main.main(new String[0]);
    } finally {
      System.setIn(stdin);
      System.setOut(stdout);
    }
    // Line separators are normalized so the comparison holds on every platform.
    assertEquals(expected.toString(), out.toString().replace(System.lineSeparator(), "\n"));
  }
}
