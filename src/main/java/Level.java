/*
 * Loads track outlines from the bundled level data and answers collision queries against the
 * current track. The constructor reads a table of per-league track counts, byte offsets and names,
 * then loads the first track. setLevel later seeks to a track's offset and lets Track parse it,
 * after which per-segment normals and start and end indices are derived. The getters, queryShape,
 * draw, updateSegments and collide work at twice the Track's own coordinate scale, so they halve
 * inputs or double outputs. collide only tests segments inside a static index window that
 * updateSegments maintains and all instances share, so updateSegments must run first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Level {
   /**
    * When true, collide lowers the object's y by 65536 before testing it against the track.
    */
   public static boolean flipY = true;
   public static boolean clipToBounds = true;
   /**
    * One scaled normal per track segment, indexed like the points; it is reused across tracks and
    * regrown only when a track has more points than capacity.
    */
   private int[][] segmentNormals = null;
   public Track shape = null;
   /**
    * Squared radii per radius index, in the Track's half-scale fixed-point units; collide treats a
    * squared distance below shrunkRadii as deep contact and one below expandedRadii as near
    * contact.
    */
   private int[] expandedRadii = new int[3];
   private int[] shrunkRadii = new int[3];
   public int leagueIndex = 0;
   public int trackIndex = -1;
   public String[][] labels = new String[3][];
   /**
    * Byte offset of each track's data from the start of the level data, per league; it is static,
    * so a later Level overwrites it.
    */
   private static int[][] trackOffsets = new int[3][];
   public int maxX;
   private int capacity = 0;
   /**
    * The window of point indices that collide scans, with the x values at its two ends; these are
    * static, so every Level instance shares one window.
    */
   private static int segLow = 0;
   private static int segHigh = 0;
   private static int lowX = 0;
   private static int highX = 0;
   public int normalX;
   public int normalY;

   public Level() {
      for(int i = 0; i < 3; ++i) {
         // Each radius is widened or narrowed by 19660, halved to the Track's scale, then squared
         // with a 16-bit shift back to fixed point. For a radius of 65536: (65536+19660)>>1 =
         // 42598, squared and shifted gives 27688; (65536-19660)>>1 = 22938 gives 8028.
         this.expandedRadii[i] = (int)((long)(Geometry.radii[i] + 19660 >> 1) * (long)(Geometry.radii[i] + 19660 >> 1) >> 16);
         this.shrunkRadii[i] = (int)((long)(Geometry.radii[i] - 19660 >> 1) * (long)(Geometry.radii[i] - 19660 >> 1) >> 16);
      }

      // labels and trackOffsets must be filled before restart reads them.
      this.loadLevels();
      this.restart();
   }

   private static InputStream openLevelData() {
      return new ByteArrayInputStream(Micro.lvlData);
   }

   /**
    * The data holds, for each of the three leagues, an int track count, then per track an int byte
    * offset followed by a NUL-terminated name. Read failures are printed and skipped rather than
    * thrown.
    */
   private void loadLevels() {
      InputStream input = openLevelData();
      DataInputStream dis = new DataInputStream(input);
      byte[] nameBuffer = new byte[40];
      int[] trackCounts = new int[3];

      for(int i = 0; i < 3; ++i) {
         try {
            trackCounts[i] = dis.readInt();
         } catch (IOException e) {
            e.printStackTrace();
         }

         // If the count could not be read it stays 0 and the league gets no tracks.
         trackOffsets[i] = new int[trackCounts[i]];
         this.labels[i] = new String[trackCounts[i]];

         for(int j = 0; j < trackCounts[i]; ++j) {
            try {
               trackOffsets[i][j] = dis.readInt();
            } catch (IOException e) {
               e.printStackTrace();
               trackOffsets[i][j] = 0;
            }

            this.labels[i][j] = "";

            // A name uses only the bytes before its terminator, so entries vary in length. A name
            // with no NUL in its first 40 bytes stays empty, and those 40 bytes are consumed.
            for(int k = 0; k < 40; ++k) {
               try {
                  nameBuffer[k] = dis.readByte();
                  if (nameBuffer[k] == 0) {
                     this.labels[i][j] = new String(nameBuffer, 0, k);
                     this.labels[i][j] = this.labels[i][j].replace('_', ' ');
                     this.labels[i][j] = sanitizeText(this.labels[i][j]);
                     break;
                  }
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }
      }
   }

   // Replaces every character from U+00C0 to U+00FF with U+FFFD
   private static String sanitizeText(String text) {
      return text.replace('\u00c0', '\ufffd').replace('\u00c1', '\ufffd').replace('\u00c2', '\ufffd').replace('\u00c3', '\ufffd')
            .replace('\u00c4', '\ufffd').replace('\u00c5', '\ufffd').replace('\u00c6', '\ufffd').replace('\u00c7', '\ufffd')
            .replace('\u00c8', '\ufffd').replace('\u00c9', '\ufffd').replace('\u00ca', '\ufffd').replace('\u00cb', '\ufffd')
            .replace('\u00cc', '\ufffd').replace('\u00cd', '\ufffd').replace('\u00ce', '\ufffd').replace('\u00cf', '\ufffd')
            .replace('\u00d0', '\ufffd').replace('\u00d1', '\ufffd').replace('\u00d2', '\ufffd').replace('\u00d3', '\ufffd')
            .replace('\u00d4', '\ufffd').replace('\u00d5', '\ufffd').replace('\u00d6', '\ufffd').replace('\u00d7', '\ufffd')
            .replace('\u00d8', '\ufffd').replace('\u00d9', '\ufffd').replace('\u00da', '\ufffd').replace('\u00db', '\ufffd')
            .replace('\u00dc', '\ufffd').replace('\u00dd', '\ufffd').replace('\u00de', '\ufffd').replace('\u00df', '\ufffd')
            .replace('\u00e0', '\ufffd').replace('\u00e1', '\ufffd').replace('\u00e2', '\ufffd').replace('\u00e3', '\ufffd')
            .replace('\u00e4', '\ufffd').replace('\u00e5', '\ufffd').replace('\u00e6', '\ufffd').replace('\u00e7', '\ufffd')
            .replace('\u00e8', '\ufffd').replace('\u00e9', '\ufffd').replace('\u00ea', '\ufffd').replace('\u00eb', '\ufffd')
            .replace('\u00ec', '\ufffd').replace('\u00ed', '\ufffd').replace('\u00ee', '\ufffd').replace('\u00ef', '\ufffd')
            .replace('\u00f0', '\ufffd').replace('\u00f1', '\ufffd').replace('\u00f2', '\ufffd').replace('\u00f3', '\ufffd')
            .replace('\u00f4', '\ufffd').replace('\u00f5', '\ufffd').replace('\u00f6', '\ufffd').replace('\u00f7', '\ufffd')
            .replace('\u00f8', '\ufffd').replace('\u00f9', '\ufffd').replace('\u00fa', '\ufffd').replace('\u00fb', '\ufffd')
            .replace('\u00fc', '\ufffd').replace('\u00fd', '\ufffd').replace('\u00fe', '\ufffd').replace('\u00ff', '\ufffd');
   }

   public final String getLabel(int difficulty, int index) {
      // Only upper bounds are compared, so negative arguments are not caught here; an index past
      // the table gives "---".
      return difficulty < this.labels.length && index < this.labels[difficulty].length ? this.labels[difficulty][index] : "---";
   }

   private void restart() {
      // trackIndex starts at -1, so the first call loads entry 0 and each later call loads the
      // next.
      this.setLevel(this.leagueIndex, this.trackIndex + 1);
   }

   public final int setLevel(int league, int track) {
      this.leagueIndex = league;
      this.trackIndex = track;
      // Past the last entry the index wraps to 0. league is not checked.
      if (this.trackIndex >= this.labels[this.leagueIndex].length)
         this.trackIndex = 0;

      // loadShape takes 1-based indices and subtracts 1 again before indexing trackOffsets.
      this.loadShape(this.leagueIndex + 1, this.trackIndex + 1);
      return this.trackIndex;
   }

   /**
    * Opens a fresh stream over the level data and skips to the track's byte offset; skipBytes may
    * skip fewer bytes than asked, so it loops. applyShape runs only when load and close succeed.
    * An IOException is swallowed.
    */
   private void loadShape(int league, int track) {
      InputStream input = openLevelData();
      DataInputStream dis = new DataInputStream(input);

      try {
         int counter = trackOffsets[league - 1][track - 1];

         while(counter > 0) {
            counter -= dis.skipBytes(counter);
         }

         // The Track is allocated once and reloaded in place for later tracks.
         if (this.shape == null)
            this.shape = new Track();

         this.shape.load(dis);
         dis.close();
         this.applyShape(this.shape);
      } catch (IOException e) {
      }
   }

   public final int getEndX() {
      // Track points are stored at half the caller's scale, so x values are doubled on the way
      // out; a stored x of 1000 returns 2000.
      return this.shape.points[this.shape.endIndex][0] << 1;
   }

   public final int getStartX() {
      return this.shape.points[this.shape.startIndex][0] << 1;
   }

   public final int getMinX() {
      return this.shape.offsetX << 1;
   }

   public final int getMinY() {
      return this.shape.offsetY << 1;
   }

   public final int queryShape(int x16) {
      // The caller's x is halved into Track scale before interpolating.
      return this.shape.interpolate(x16 >> 1);
   }

   private void applyShape(Track shape) {
      this.maxX = Integer.MIN_VALUE;
      this.shape = shape;
      int numPts = this.shape.pointCount;
      // The old array is dropped and a collection requested before allocating, so both arrays need
      // not be held at once. Capacity is at least 100: 40 points get 100 rows, 150 points get 150.
      if (this.segmentNormals == null || this.capacity < numPts) {
         this.segmentNormals = null;
         System.gc();
         this.capacity = numPts >= 100 ? numPts : 100;
         this.segmentNormals = new int[this.capacity][2];
      }

      segLow = 0;
      segHigh = 0;
      lowX = shape.points[segLow][0];
      highX = shape.points[segHigh][0];

      for(int i = 0; i < numPts; ++i) {
         // Segment i runs from point i to point i+1, and the last one wraps back to point 0.
         int dx = shape.points[(i + 1) % numPts][0] - shape.points[i][0];
         int dy = shape.points[(i + 1) % numPts][1] - shape.points[i][1];
         // maxX ignores the first and last points.
         if (i != 0 && i != numPts - 1)
            this.maxX = this.maxX >= shape.points[i][0] ? this.maxX : shape.points[i][0];

         int normLen = Geometry.length(-dy, dx);
         // The normal (-dy, dx) is divided by normLen; the 2^32 factor and the 15-bit shift leave
         // the quotient scaled by 2^17. With dx = 65536, dy = 0 and normLen = 65536, X is 0 and Y
         // is 131072.
         this.segmentNormals[i][0] = (int)((long)(-dy) * 4294967296L / (long)normLen >> 15);
         this.segmentNormals[i][1] = (int)((long)dx * 4294967296L / (long)normLen >> 15);
         // startIndex becomes one past the first point beyond offsetX, and endIndex the first
         // point beyond finishX. Each is set only while still 0.
         if (this.shape.startIndex == 0 && shape.points[i][0] > this.shape.offsetX)
            this.shape.startIndex = i + 1;

         if (this.shape.endIndex == 0 && shape.points[i][0] > this.shape.finishX)
            this.shape.endIndex = i;
      }

      // The window is reset so the next updateSegments grows it from point 0.
      segLow = 0;
      segHigh = 0;
      lowX = 0;
      highX = 0;
   }

   public final void moveShape(int left, int right) {
      this.shape.setView(left, right);
   }

   public final void draw(MenuIcons renderer, int offsetX16, int offsetY16) {
      if (renderer != null) {
         renderer.setDrawColor(this.shape.colorR, this.shape.colorG, this.shape.colorB);
         this.shape.render(renderer, offsetX16 >> 1, offsetY16 >> 1);
      }

   }

   public final void drawAll(MenuIcons renderer) {
      renderer.setDrawColor(this.shape.markerR, this.shape.markerG, this.shape.markerB);
      this.shape.renderSimple(renderer);
   }

   /**
    * Moves the shared window so that segLow and segHigh bracket the half-scale x range from left
    * to right. It also passes a range narrowed by 98304 on each side to the Track.
    */
   public final void updateSegments(int left16, int right16, int y16) {
      this.shape.setFocus(left16 + 98304 >> 1, right16 - 98304 >> 1, y16 >> 1);
      int right = right16 >> 1;
      int left = left16 >> 1;
      // Both indices are clamped into the point range before walking.
      segHigh = segHigh >= this.shape.pointCount - 1 ? this.shape.pointCount - 1 : segHigh;
      segLow = segLow >= 0 ? segLow : 0;
      // Only one case runs per call: grow right, grow left, or shrink both ends. A window that
      // must move at both ends therefore settles over several calls.
      if (right > highX) {
         while(true) {
            // segHigh advances to the first point whose x is at least right, or stops at the last
            // point.
            if (segHigh >= this.shape.pointCount - 1 || right <= this.shape.points[++segHigh][0]) {
               break;
            }
         }
      } else if (left < lowX) {
         // segLow steps back to the first point whose x is at most left, or stops at 0.
         while(segLow > 0 && left < this.shape.points[--segLow][0]) {
         }
      } else {
         // When shrinking, segLow ends one before the first point with x at least left. segHigh
         // ends one past the last point with x at most right, clamped to the last point.
         do {
            if (segLow >= this.shape.pointCount || left <= this.shape.points[++segLow][0]) {
               if (segLow > 0)
                  --segLow;
               do {
                  if (segHigh <= 0 || right >= this.shape.points[--segHigh][0]) {
                     segHigh = segHigh + 1 >= this.shape.pointCount - 1 ? this.shape.pointCount - 1 : segHigh + 1;
                     break;
                  }
               } while(true);
               break;
            }
         } while(true);
      }

      // These cache the window's end x values so the next call can tell which way to move.
      lowX = this.shape.points[segLow][0];
      highX = this.shape.points[segHigh][0];
   }

   /**
    * Returns 0 for deep contact with a segment the object moves into, 1 for near contact whose
    * summed normals oppose the velocity, and 2 otherwise. normalX and normalY are set only for 0
    * or 1.
    */
   public final int collide(LabelTask obj, int radiusIndex) {
      int nearbyCount = 0;
      int retCode = 2;
      int px = obj.posX >> 1;
      int py = obj.posY >> 1;
      if (flipY)
         py -= 65536;

      int avgNormX = 0;
      int avgNormY = 0;
      // checkRadius is a squared radius; it is compared with squared distances and also pads the
      // x-range test.
      int checkRadius = this.expandedRadii[radiusIndex];

      for(int j = segLow; j < segHigh; ++j) {
         int p1x = this.shape.points[j][0];
         int p1y = this.shape.points[j][1];
         int p2x = this.shape.points[j + 1][0];
         int p2y = this.shape.points[j + 1][1];
         // A cheap x-range test before the projection; it treats p1x as the segment's left end.
         if (px - checkRadius <= p2x && px + checkRadius >= p1x) {
            int deltaX = p1x - p2x;
            int deltaY = p1y - p2y;
            int lenSq = (int)((long)deltaX * (long)deltaX >> 16) + (int)((long)deltaY * (long)deltaY >> 16);
            int dotVal = (int)((long)(px - p1x) * (long)(-deltaX) >> 16) + (int)((long)(py - p1y) * (long)(-deltaY) >> 16);
            // t is the projection of the object onto the segment as a 16.16 fraction, dotVal /
            // lenSq. When |lenSq| is below 3, t becomes plus or minus Integer.MAX_VALUE by sign,
            // so the clamp picks an endpoint.
            int t = lenSq >= 0 ? lenSq : -lenSq;
            if (t >= 3)
               t = (int)(((long)dotVal << 32) / (long)lenSq >> 16);
            else
               t = (dotVal <= 0 ? -1 : 1) * (lenSq <= 0 ? -1 : 1) * Integer.MAX_VALUE;

            // Clamping to 0..65536 keeps the closest point on the segment itself. For example,
            // dotVal 32768 with lenSq 65536 gives t = 32768, the midpoint.
            if (t < 0)
               t = 0;

            if (t > 65536)
               t = 65536;

            int projX = p1x + (int)((long)t * (long)(-deltaX) >> 16);
            int projY = p1y + (int)((long)t * (long)(-deltaY) >> 16);
            int offX = px - projX;
            int offY = py - projY;
            long distSq = ((long)offX * (long)offX >> 16) + ((long)offY * (long)offY >> 16);
            // The squared distance is 0 when below the shrunk radius, 1 when between the two
            // radii, and 2 when at or beyond the expanded radius.
            int distVal = distSq < (long)checkRadius ? (distSq >= (long)this.shrunkRadii[radiusIndex] ? 1 : 0) : 2;
            int nx = this.segmentNormals[j][0];
            int ny = this.segmentNormals[j][1];
            // A negative value means the object moves against the normal, into the segment;
            // contacts moving away are ignored.
            int dotNormVel = (int)((long)nx * (long)obj.velocityX >> 16) + (int)((long)ny * (long)obj.velocityY >> 16);
            // Deep contact returns at once with this segment's normal, ignoring any near contacts
            // found so far.
            if (distVal == 0 && dotNormVel < 0) {
               this.normalX = nx;
               this.normalY = ny;
               return 0;
            }

            // Near contacts are summed rather than averaged; the first one replaces the zero start
            // values.
            if (distVal == 1 && dotNormVel < 0) {
               ++nearbyCount;
               retCode = 1;
               if (nearbyCount == 1) {
                  avgNormX = nx;
                  avgNormY = ny;
               } else {
                  avgNormX += nx;
                  avgNormY += ny;
               }
            }
         }
      }

      if (retCode == 1) {
         // The summed normal must still oppose the velocity. Otherwise the near contacts are
         // dropped, 2 is returned, and the normal fields keep their old values.
         int dotNormVel = (int)((long)avgNormX * (long)obj.velocityX >> 16) + (int)((long)avgNormY * (long)obj.velocityY >> 16);
         if (dotNormVel >= 0)
            retCode = 2;
         else {
            this.normalX = avgNormX;
            this.normalY = avgNormY;
         }
      }

      return retCode;
   }
}
