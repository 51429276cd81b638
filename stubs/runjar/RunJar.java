/*
 * Stand-in for run.jar, the launcher that the deploy server hands out; it is not the real one.
 * Run as the install jobs run it (java -Duser.dir=<service folder> ... -jar run.jar --main=None),
 * it creates libs/ and resources/ in user.dir and says so.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RunJar {

	public static void main(String[] args) throws Exception {
		Path dir = Paths.get(System.getProperty("user.dir"));
		for (String name : new String[] { "libs", "resources" }) {
			Path p = Files.createDirectories(dir.resolve(name));
			System.out.println("run.jar stand-in: created " + p);
		}
	}
}
