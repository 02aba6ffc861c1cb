import java.io.DataInputStream;

/** Reads a stage's spawn table in the layout ShooterCanvas.loadSpawnTable reads. */
public class SpawnTables
{
	public static int[][] rows(int stage, int level) throws Exception {
		// The resource name comes from stage and level: 2·1 + 1 + 34 = 37 for 1-1, 42 for 3-2.
		DataInputStream in = new DataInputStream(SpawnTables.class.getResourceAsStream("/" + (2 * stage + level + 34)));
		int[][] rows = new int[in.readShort()][7];
		// The second header short is read and not used.
		in.readShort();
		for (int i = 0; i < rows.length; ++i) {
			for (int j = 0; j < 7; ++j) {
				rows[i][j] = in.readShort();
			}
		}
		in.close();
		return rows;
	}

	/** Whether a stage's sprite list holds the id. */
	public static boolean contains(int[] list, int value) {
		for (int i = 0; i < list.length; ++i) {
			if (list[i] == value) {
				return true;
			}
		}
		return false;
	}
}
