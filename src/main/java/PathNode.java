/**
 * One grid cell of a Pathfinder search: its cost from the start, its estimate to the goal, the
 * node it was reached from and its slot in the open heap.
 */
public final class PathNode {
   public PathNode parent;
   public int cost;
   public int heuristic;
   public int fScore;
   public int col;
   public int row;
   public boolean closed = false;
   public int heapIndex;

   public PathNode(PathNode parent, int cost, int heuristic, int col, int row) {
      this.parent = parent;
      this.cost = cost;
      this.heuristic = heuristic;
      this.fScore = cost + heuristic;
      this.col = col;
      this.row = row;
   }

   public final boolean matches(PathNode node) {
      return this.col == node.col && this.row == node.row;
   }
}
