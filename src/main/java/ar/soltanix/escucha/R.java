package ar.soltanix.escucha;

public final class R {
  private R() {}
}
