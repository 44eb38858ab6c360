/**
 * A player or enemy moving from cell to cell; World's anonymous movers fill in how. The World
 * argument is not kept.
 */
abstract class Mover {
   Cell pos;
   Cell vel;
   int dir;
   int progress;
   int stepX;
   int stepY;

   /**
    * Keeps nothing from the World argument.
    */
   Mover(World world) {
   }

   abstract void placeAt(int x, int y);

   abstract void advance();

   abstract void startMove(int dir);

   abstract int currentDir();

   abstract void reverse();

   abstract int moveProgress();

   abstract Cell nextCell();
}
