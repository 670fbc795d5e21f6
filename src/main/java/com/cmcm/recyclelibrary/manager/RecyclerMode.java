package com.cmcm.recyclelibrary.manager;

/**
 * Which ends of a RefreshRecyclerView load: TOP pulls down to refresh, BOTTOM loads more at the end,
 * BOTH does both, NONE neither.
 */
public enum RecyclerMode {
  NONE,
  TOP,
  BOTTOM,
  BOTH
}
