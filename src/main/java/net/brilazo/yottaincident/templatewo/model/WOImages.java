package net.brilazo.yottaincident.templatewo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Photos taken before and after the work; both lists start empty.
 */
public class WOImages {
    public List<Image> before = new ArrayList<>();
    public List<Image> after = new ArrayList<>();
}
