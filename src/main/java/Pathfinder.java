/**
 * Finds a grid path with A*. Each constructor sizes a node grid and a heap to the map, pushes the
 * start node and runs search right away, so buildPath can be called as soon as construction
 * finishes. search repeatedly takes the lowest-fScore node from the heap, closes it and relaxes
 * its neighbours through nodeAt and stepCost, until the goal cell is reached or the heap runs
 * empty. walkMap supplies the map bounds and the tile-40 movement rule, tileMap supplies
 * walkability, and buildPath walks parent links back from goalNode.
 */
public final class Pathfinder {
   // Open list as a 1-based binary min-heap ordered by fScore.
   private PathNode[] heap = null;
   private int heapSize = 0;
   /**
    * One node per cell, created on first visit by nodeAt, so each cell enters the heap at most
    * once.
    */
   private PathNode[][] nodes = null;
   /**
    * The first constructor replaces walkMap, but tileMap always stays GameEngine.objectLayer.
    */
   private byte[][] walkMap = GameEngine.baseLayer;
   private byte[][] tileMap = GameEngine.objectLayer;
   private PathNode startNode = null;
   private PathNode goalNode = null;

   public Pathfinder(byte[][] map, int startRow, int startCol, int goalRow, int goalCol) {
      this.walkMap = map;
      // One slot more than the number of cells, because the 1-based heap never uses index 0.
      this.heap = new PathNode[map.length * map[0].length + 1];
      this.nodes = new PathNode[map.length][map[0].length];
      this.startNode = new PathNode(null, 0, 0, startCol, startRow);
      this.nodes[startRow][startCol] = this.startNode;
      this.heapPush(this.startNode);
      // The goal must exist before search because heuristic reads its coordinates; search replaces
      // it with the node it reaches.
      this.goalNode = new PathNode(null, 0, 0, goalCol, goalRow);
      this.search();
   }

   public Pathfinder(int startRow, int startCol, int goalRow, int goalCol) {
      this.heap = new PathNode[this.walkMap.length * this.walkMap[0].length + 1];
      this.nodes = new PathNode[this.walkMap.length][this.walkMap[0].length];
      this.startNode = new PathNode(null, 0, 0, startCol, startRow);
      this.nodes[startRow][startCol] = this.startNode;
      this.heapPush(this.startNode);
      this.goalNode = new PathNode(null, 0, 0, goalCol, goalRow);
      this.search();
   }

   public final void search() {
      PathNode current = this.startNode;

      while(true) {
         if(!current.matches(this.goalNode)) {
            // current is always heap[1] here: at first the start is the only entry, and afterwards
            // current is taken from heap[1].
            this.heapPop(current);
            current.closed = true;
            PathNode[] adjacent = this.neighbors(current);

            for(int i = 0; i < adjacent.length; ++i) {
               PathNode candidate;
               int cost;
               // A cheaper route through current updates cost, fScore and parent; since fScore
               // only falls, sifting up is enough to restore heap order.
               if((candidate = adjacent[i]) != null && (cost = this.stepCost(candidate.col, candidate.row, current)) < candidate.cost) {
                  candidate.cost = cost;
                  candidate.fScore = cost + candidate.heuristic;
                  candidate.parent = current;
                  this.heapSiftUp(candidate);
               }
            }

            // An empty heap ends the search with goalNode still the parentless target, so
            // buildPath returns null.
            if(this.heapSize > 0) {
               current = this.heap[1];
               continue;
            }
         } else {
            this.goalNode = current;
         }

         return;
      }
   }

   private final PathNode[] neighbors(PathNode node) {
      int col = node.col;
      int row = node.row;
      // Slots 0 to 3 hold left, right, up and down, and slots 4 to 7 hold up-left, up-right,
      // down-right and down-left.
      PathNode[] result = new PathNode[8];
      // On tile 40 only straight moves along the axis of arrival are allowed; the start picks a random direction.
      if(this.walkMap[node.row][node.col] == 40) {
         if(node.parent == null) {
            // The start on tile 40 tries just one of the four straight directions, picked from the
            // clock modulo 4.
            switch((int)(System.currentTimeMillis() % 4L)) {
            case 0:
               if(this.isWalkable(col, row - 1)) {
                  result[2] = this.nodeAt(col, row - 1, node);
               }
               break;
            case 1:
               if(this.isWalkable(col, row + 1)) {
                  result[3] = this.nodeAt(col, row + 1, node);
               }
               break;
            case 2:
               if(this.isWalkable(col - 1, row)) {
                  result[0] = this.nodeAt(col - 1, row, node);
               }
               break;
            case 3:
               if(this.isWalkable(col + 1, row)) {
                  result[1] = this.nodeAt(col + 1, row, node);
               }
            }
         } else if(node.parent.row - node.row != 0) {
            if(this.isWalkable(col, row - 1)) {
               result[2] = this.nodeAt(col, row - 1, node);
            }

            if(this.isWalkable(col, row + 1)) {
               result[3] = this.nodeAt(col, row + 1, node);
            }
         } else {
            if(this.isWalkable(col - 1, row)) {
               result[0] = this.nodeAt(col - 1, row, node);
            }

            if(this.isWalkable(col + 1, row)) {
               result[1] = this.nodeAt(col + 1, row, node);
            }
         }
      } else {
         // Diagonals are skipped when an adjacent straight neighbour is blocked.
         boolean[] blocked = new boolean[4];
         // blocked[i] marks diagonal slot 4+i, and a blocked straight cell disables the two
         // diagonals beside it; a blocked left cell, for example, rules out up-left and down-left.
         if(this.isWalkable(col - 1, row)) {
            result[0] = this.nodeAt(col - 1, row, node);
         } else {
            blocked[0] = true;
            blocked[3] = true;
         }

         if(this.isWalkable(col + 1, row)) {
            result[1] = this.nodeAt(col + 1, row, node);
         } else {
            blocked[1] = true;
            blocked[2] = true;
         }

         if(this.isWalkable(col, row - 1)) {
            result[2] = this.nodeAt(col, row - 1, node);
         } else {
            blocked[0] = true;
            blocked[1] = true;
         }

         if(this.isWalkable(col, row + 1)) {
            result[3] = this.nodeAt(col, row + 1, node);
         } else {
            blocked[2] = true;
            blocked[3] = true;
         }

         if(this.isWalkable(col - 1, row - 1) && !blocked[0]) {
            result[4] = this.nodeAt(col - 1, row - 1, node);
         }

         if(this.isWalkable(col + 1, row - 1) && !blocked[1]) {
            result[5] = this.nodeAt(col + 1, row - 1, node);
         }

         if(this.isWalkable(col + 1, row + 1) && !blocked[2]) {
            result[6] = this.nodeAt(col + 1, row + 1, node);
         }

         if(this.isWalkable(col - 1, row + 1) && !blocked[3]) {
            result[7] = this.nodeAt(col - 1, row + 1, node);
         }
      }

      return result;
   }

   private final boolean isWalkable(int col, int row) {
      // Bounds come from walkMap but the tile comes from tileMap, so both maps need the same
      // dimensions; tiles below 54 and tiles 94, 95 and 100 are passable.
      if(row >= 0 && row < this.walkMap.length && col >= 0 && col < this.walkMap[row].length) {
         byte tile;
         switch(tile = this.tileMap[row][col]) {
         case 94:
         case 95:
         case 100:
            return true;
         default:
            return tile < 54;
         }
      } else {
         return false;
      }
   }

   /**
    * Creates and enqueues a node on first visit; a closed node yields null so it is not relaxed
    * again, and an open one is returned for relaxation.
    */
   private final PathNode nodeAt(int col, int row, PathNode parent) {
      PathNode existing;
      if((existing = this.nodes[row][col]) == null) {
         PathNode created = new PathNode(parent, this.stepCost(col, row, parent), this.heuristic(col, row), col, row);
         this.nodes[row][col] = created;
         this.heapPush(created);
         return created;
      } else {
         return !existing.closed?existing:null;
      }
   }

   // Diagonal steps are heavily penalised.
   private final int stepCost(int col, int row, PathNode from) {
      // A straight step adds 10 and a diagonal step adds 1400, so one diagonal costs as much as
      // 140 straight steps.
      if(from.col - col == 0 || from.row - row == 0) {
         return from.cost + 10;
      }

      return from.cost + 1400;
   }

   private final int heuristic(int col, int row) {
      // Manhattan distance scaled by the straight-step cost: a goal 3 columns and 4 rows away
      // gives 70.
      return (Math.abs(this.goalNode.col - col) + Math.abs(this.goalNode.row - row)) * 10;
   }

   /**
    * Appends at heapSize + 1 and swaps upward while the parent has a larger fScore, updating
    * heapIndex on both nodes so heapSiftUp can find them later.
    */
   private final void heapPush(PathNode node) {
      int index = this.heapSize + 1;
      this.heap[index] = node;
      node.heapIndex = index;

      for(int parentIndex = index >> 1; parentIndex > 0 && this.heap[parentIndex].fScore > this.heap[index].fScore; index = parentIndex, parentIndex >>= 1) {
         PathNode swap = this.heap[parentIndex];
         this.heap[parentIndex] = this.heap[index];
         this.heap[index] = swap;
         this.heap[parentIndex].heapIndex = parentIndex;
         this.heap[index].heapIndex = index;
      }

      ++this.heapSize;
   }

   /**
    * Removes heap[1] by moving the last element to the root and sifting it down past smaller
    * children.
    */
   private final void heapPop(PathNode node) {
      this.heap[1] = this.heap[this.heapSize];
      this.heap[1].heapIndex = 1;
      int index = 1;
      int left = index << 1;
      int right = (index << 1) + 1;

      // Children are only considered below heapSize, because the last slot still holds the moved
      // element until heapSize is decremented.
      for(int smaller = 0; left < this.heapSize && this.heap[left].fScore < this.heap[index].fScore || right < this.heapSize && this.heap[right].fScore < this.heap[index].fScore; right = (index << 1) + 1) {
         if(this.heap[left].fScore < this.heap[right].fScore) {
            smaller = left;
         } else {
            smaller = right;
         }

         PathNode swap = this.heap[index];
         this.heap[index] = this.heap[smaller];
         this.heap[smaller] = swap;
         this.heap[index].heapIndex = index;
         this.heap[smaller].heapIndex = smaller;
         index = smaller;
         left = smaller << 1;
      }

      --this.heapSize;
   }

   /**
    * Restores order after search lowers a node's fScore, starting from the node's recorded
    * heapIndex.
    */
   private final void heapSiftUp(PathNode node) {
      int index;
      int parentIndex = (index = node.heapIndex) >> 1;

      for(; parentIndex > 0 && this.heap[parentIndex].fScore > this.heap[index].fScore; index = parentIndex, parentIndex >>= 1) {
         PathNode swap = this.heap[parentIndex];
         this.heap[parentIndex] = this.heap[index];
         this.heap[index] = swap;
         this.heap[parentIndex].heapIndex = parentIndex;
         this.heap[index].heapIndex = index;
      }

   }

   /**
    * Counts the nodes along parent links, then fills entries backwards so path[0] is the start,
    * each as row then column; a lone node (no route, or start equal to goal) gives null.
    */
   public final int[][] buildPath() {
      int length = 0;
      PathNode step = this.goalNode;

      while(step != null) {
         step = step.parent;
         ++length;
      }

      if(length == 1) {
         return null;
      } else {
         int[][] path = new int[length][2];
         PathNode current = this.goalNode;

         for(int i = path.length - 1; i >= 0 && current != null; current = current.parent) {
            path[i][0] = current.row;
            path[i][1] = current.col;
            --i;
         }

         return path;
      }
   }
}
