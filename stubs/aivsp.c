/*
 * Stand-in for libaivsp, the aivsp app's own native core: MCDetector only loads it before
 * libmcservice and calls nothing in it, so this library is empty.
 */
