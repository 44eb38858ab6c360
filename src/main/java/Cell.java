/**
 * Mutable x, y grid position; the World argument is accepted but not stored.
 */
final class Cell {
   public int x;
   public int y;

   public Cell(World world, int x, int y) {
      this.x = x;
      this.y = y;
   }
}
