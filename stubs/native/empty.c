/*
 * Stand-in for the engine's native libraries that have no Java natives of their own
 * (c_missing, sdl, log, freetype, png14, system, sdl_mixer, nav): they only have to load.
 */
