// STUB: being written
public final class CourseData {
    boolean[] checkpointReached = new boolean[0];
    int finishLine = 1, segmentCount;
    int[][] gateColors, gateTypes;
    Object normals, objects, palette, vertices;

    int getSetting(int i) { return 8; }
    int getTheme(int segment) { return 0; }
}
