package ads;

/**
 * The banner's ad unit info that FAdsParams holds (the lanbezo V3 engine); nothing reads a member of it yet.
 */
public class AdUnitInfo {
}
