package e;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
