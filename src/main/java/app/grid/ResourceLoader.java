package app.grid;

import app.gl.GameRenderer;

/**
 * Stand-in for the renderer's texture loader. The game's textures and their upload belong to the
 * engine, which this project does not hold, so loading only moves the world through
 * resourcesLoading to resourcesLoaded.
 */
public class ResourceLoader {
  public static ResourceLoader instance = new ResourceLoader();

  public GameRenderer world;

  public void load(GameRenderer world) {
    attach(world);
    load();
  }

  public void attach(GameRenderer world) {
    this.world = world;
  }

  public void load() {
    world.resourcesLoaded = false;
    world.resourcesLoading = true;
    // no textures to decode or upload
    world.resourcesLoading = false;
    world.resourcesLoaded = true;
  }
}
