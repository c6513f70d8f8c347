package unnamed;

/**
 * All scratch vectors here are shared statics, so calls must not interleave. initVertices must run
 * before arcCollide; until then every vertex is zero. 65536 is one unit, as in directions.
 */
public final class CollisionGeometry
{
    /**
     * Boundary edges run from vertex i to vertex i + 1. Every start index in edgeIndices is even.
     */
    public static int[][] vertices = new int[24][3];  // X, Y and a third value for each boundary vertex

    // A point on each of the four inner side lines, paired with the directions below
    public static final int[][] cornerOffsets = {
        { -1379064, -2823920 },  // Negative-x side
        { 1379064, 2823920 },    // Positive-x side
        { -1379064, 2823920 },   // Positive-y side
        { 1379064, -2823920 }    // Negative-y side
    };
    public static final int[] dCenter = { 0, -1451306 };
    /**
     * Each entry runs along its side line, not across it. Side 0 is the line x = -1379064 running
     * toward +y.
     */
    public static final int[][] directions = {
        { 0, 65536 },
        { 0, -65536 },
        { 65536, 0 },
        { -65536, 0 }
    };

    public static final int[][] anchorPoints = {
        { -1522259, 2967115, 129040 },
        { 1522259, 2967115, 129040 },
        { -1599662, 0, 129040 },
        { 1599662, 0, 129040 },
        { -1522259, -2967115, 129040 },
        { 1522259, -2967115, 129040 }
    };

    /**
     * These are the start vertices of each side's edges. Sides 0 and 1 pair entries 1 and 2 for
     * the middle edges and 0 and 3 for the corner edges. Sides 2 and 3 have only two edges.
     */
    public static final int[][] edgeIndices = {
        { 0, 22, 20, 18 },
        { 6, 8, 10, 12 },
        { 16, 14 },
        { 2, 4 },
    };

    public static final int[][] pocketAimPoints = {
        { -1414020, 2858876 },
        { 1414020, 2858876 },
        { -1442277, 0 },
        { 1442277, 0 },
        { -1414020, -2858876 },
        { 1414020, -2858876 }
    };

    public static final int[][] flatPoints = { { -1522259, 2967115, 0 }, { 1522259, 2967115, 0 }, { -1599662, 0, 0 }, { 1599662, 0, 0 }, { -1522259, -2967115, 0 }, { 1522259, -2967115, 0 } };

    public static final int[] pocketAngles = { 6291456, 10485760, 4194304, 12582912, 2097152, 14680064 };
    
    private static int[] tempA = new int[2];
    private static int[] tempB = new int[2];
    private static int[] tempC = new int[2];
    private static int[] tempD = new int[2];
    private static int[] tempE = new int[2];
    private static int[] tempF = new int[2];
    /**
     * Set by arcCollide and read by edgeNormal, so edgeNormal must follow the arcCollide that hit,
     * with no other arcCollide in between.
     */
    private static boolean cornerHit = false;
    private static int[] tempG = new int[2];
    private static int[] tempH = new int[2];
    public static int[] tempI = new int[2];
    public static int[] tempJ = new int[2];
    public static int[] tempK = new int[2];
    public static int[] unitDir = new int[2];
    public static int[] normal = new int[2];
    /**
     * Only a hit writes this, so a miss leaves the previous side in place.
     */
    public static int lastSide = -1;
    private static int[] tempL = new int[2];
    private static int[] tempM = new int[2];
    /**
     * Row 0 is used when sideDir is 1 or 3, row 1 otherwise. alongSide must be 0..5. Row 0 yields
     * -1 for 2 and 3.
     */
    private static final int[][] sideTable = { { 4, 5, -1, -1, 0, 1 }, { 1, 0, 3, 2, 5, 4 } };
    public static final int[] sideOrder = { 12, 5, 4, 1, 6, 3 };
    /**
     * Each entry is the regionCode bits of the matching pocket. For example, 3 = left | positive-y
     * for pocket 0, and 12 = right | negative-y for pocket 5.
     */
    public static final int[] sideMask = { 3, 6, 1, 4, 9, 12 };

    // Returns true if (x,y) lies inside the axis-aligned field rectangle.
    public static final boolean withinField( int[] point ) {
        // The limits equal the outermost vertex coordinates (vertices[1][0] and vertices[2][1]).
        if( (point[0] >= -1599661) && (point[0] <= 1599661) && (point[1] >= -3044517) && (point[1] <= 3044517) ) {
            return true;
        } else {
            return false;
        }
    }

    // Returns true if (x,y) lies inside the inner collision bounds.
    public static final boolean withinInnerBounds( int[] point ) {
        // These lie 32 inside the side lines through cornerOffsets.
        if( (point[0] >= -1379032) && (point[0] <= 1379032) && (point[1] >= -2823888) && (point[1] <= 2823888) ) {
            return true;
        } else {
            return false;
        }
    }
    
    // Computes the signed perpendicular distance from p3 to the line through point and p2.
    public static final int perpDistance( int[] point, int[] p2, int[] p3 ) {
        tempA[0] = point[0] - p3[0];
        tempA[1] = point[1] - p3[1];
        // (-dy, dx) is normalized, so point and p2 must differ. The result is positive when p3
        // lies on the side opposite that perpendicular.
        tempB[0] = -(p2[1] - point[1]);
        tempB[1] = p2[0] - point[0];
        int dist; 
        
        VectorMath.normalize(tempB, tempB);
        dist = VectorMath.dot(tempB, tempA);

        return dist;
    }

    // Returns the parameter t at which the line p3 + t*p4 crosses the line through p1 with direction p2, or 0 if they are parallel.
    public static final int lineIntersectT( int[] p1, int[] p2, int[] p3, int[] p4 ) {
        // t is measured in lengths of p4, so it is a distance when p4 is a unit vector. Parallel
        // lines return 0, which callers treat as a miss because they require t > 0.
        int dotA = MathUtil.mul(p2[0], p3[1] - p1[1]) - MathUtil.mul(p2[1], p3[0] - p1[0]);
        int dotB = MathUtil.mul(p2[1], p4[0]) - MathUtil.mul(p2[0], p4[1]);
        int t; 
        
        if( dotB != 0 ) {
            t = MathUtil.div(dotA, dotB);
        } else {
            t = 0;
        }

        return t;
    }

    // Intersects the ray prevPoint + t*nextPoint with the line through p3 along p4.
    // Returns true and sets outPoint if the intersection has a positive parameter.
    public static final boolean intersectSegment( int[] outPoint, int[] prevPoint, int[] nextPoint, int[] p3, int[] p4 ) {
        int t;
        boolean result; 
        
        // Hits exactly at prevPoint are refused, as are parallel lines.
        if( (t = lineIntersectT( p3, p4, prevPoint, nextPoint )) > 0 ) {
            outPoint[0] = prevPoint[0] + MathUtil.mul(nextPoint[0], t);
            outPoint[1] = prevPoint[1] + MathUtil.mul(nextPoint[1], t);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    // Moves along prevP→nextP against a circle of radius+padding around pivot.
    // Returns true and sets outPoint to where the circle is first touched, if that lies within the segment.
    public static final boolean circleSweep( int[] outPoint, int[] prevP, int[] nextP, int[] pivot, int radius, int padding ) {
        int length2; // Length of the segment
        int t; 
        boolean found;

        search : 
        {
            VectorMath.subtract(tempC, nextP , prevP);
            // The segment is normalized, so t below is a distance and length2 is the segment
            // length. tempD is perpendicular, so the hit is the foot of the perpendicular from
            // pivot.
            length2 = VectorMath.normalize(tempC, tempC);
            tempD[0] = -tempC[1];
            tempD[1] = tempC[0];

            // The closest approach must lie ahead of prevP, otherwise there is no contact.
            if( (t = lineIntersectT( pivot, tempD, prevP, tempC )) > 0 ) {
                tempL[0] = prevP[0] + MathUtil.mul(tempC[0], t);
                tempL[1] = prevP[1] + MathUtil.mul(tempC[1], t);

                // Check if the closest approach comes within the circle
                int perpDist = VectorMath.distance(pivot, tempL);
                if( perpDist < radius + padding ) {
                    // Move back to where the circle is first touched
                    slideOut( tempL, prevP, nextP, pivot, radius, padding );
                    int distToOriginal = VectorMath.distance(prevP, tempL);
                    
                    if( distToOriginal <= length2 ) {
                        outPoint[0] = tempL[0];
                        outPoint[1] = tempL[1];
                        found = true;
                        break search;
                    }
                }
            }
            found = false;
        }

        return found;
    }

    // Collides a circle of the given radius moving startP→endP with the boundary edge starting at vertex edgeStart.
    // If the path misses the offset edge, sweeps against the edge endpoint of smaller magnitude instead.
    public static final boolean arcCollide( int[] outPoint, int[] startP, int[] endP, int edgeStart, int radius ) {
        boolean success;

        // Cleared on every call so a stale corner flag never reaches edgeNormal.
        cornerHit = false;

        search : 
        {
            VectorMath.subtract(tempC, endP, startP);
            int length2 = VectorMath.normalize(tempC, tempC);

            tempE[0] = vertices[edgeStart][0];
            tempE[1] = vertices[edgeStart][1];
            tempF[0] = vertices[edgeStart + 1][0];
            tempF[1] = vertices[edgeStart + 1][1];
            VectorMath.subtract(tempD, tempF, tempE);

            int edgeLength2 = VectorMath.normalize(tempD, tempD);
            // Perpendicular of edge (for slide offset)
            tempH[0] = -tempD[1];
            tempH[1] = tempD[0];
            // Distances from start/end to the edge line
            int startDist = perpDistance( tempE , tempF , startP );
            int endDist = perpDistance( tempE , tempF , endP );

            // Offset vertex0 by radius in perpendicular direction
            VectorMath.addScaled( tempE , tempE, tempH, radius );

            int tEdge;

            // 64 is 1/1024 unit, so crossings at the very start of the edge are ignored. tEdge
            // must be below the edge length so that only the edge's span counts.
            if( ((tEdge = lineIntersectT( startP , tempC , tempE , tempD )) > 64) && (tEdge < edgeLength2) ) {
                int tMove;

                if( ((tMove = lineIntersectT( tempE , tempD , startP , tempC )) > 64) && (tMove < length2) ) {
                    VectorMath.addScaled( tempG , startP , tempC, tMove );
                    perpDistance( tempE , tempF , tempG );
                    // Crossings outside the field fall through to the check below.
                    if( withinField( tempG ) ) {
                        // Crossing point lies inside the field
                        outPoint[0] = tempG[0];
                        outPoint[1] = tempG[1];
                        success = true;
                        break search;
                    }
                }

                // The end lies just behind the edge line, within 78436, and no deeper than the
                // start. In that case the circle is held at its start point.
                if( (endDist < 0) && (endDist > -78436) && (endDist > startDist) ) {
                    outPoint[0] = startP[0];
                    outPoint[1] = startP[1];
                    success = true;
                    break search;
                }
            } else {
                // Undoes the radius offset from above before choosing a corner.
                tempE[0] = vertices[edgeStart][0];
                tempE[1] = vertices[edgeStart][1];
                
                // The endpoint nearer the origin is taken as the corner. It is swept with radius
                // only and zero padding.
                if( VectorMath.length( tempE ) < VectorMath.length( tempF ) ) {
                    tempG[0] = tempE[0];
                    tempG[1] = tempE[1];
                } else {
                    tempG[0] = tempF[0];
                    tempG[1] = tempF[1];
                }

                if( circleSweep( outPoint , startP , endP , tempG, radius, 0 ) ) {
                    // Tells edgeNormal to point from the contact toward this corner instead of
                    // along the edge.
                    cornerHit = true;
                    success = true;
                    break search;
                }
            }
            success = false;
        }

        return success;
    }

    // Places dragPoint on the line prevP→nextP where a circle of radius+padding around pivot first touches it.
    public static final void slideOut( int[] dragPoint, int[] prevP, int[] nextP,int[] pivot, int radius, int padding ) {
        int totalPadding = radius + padding;
        
        // Vector from prevP → nextP
        VectorMath.subtract( tempK , nextP, prevP);
        VectorMath.normalize( unitDir, tempK );
        // Normal = perpendicular
        normal[0] = unitDir[1];
        normal[1] = -unitDir[0];
        //    A) pivot + (normal * totalPadding)
        VectorMath.addScaled( tempJ , pivot, normal, totalPadding );
        //    B) foot of the perpendicular from pivot onto the line
        int perpDist = -perpDistance( prevP, nextP, pivot );
        VectorMath.addScaled( tempI, pivot, normal, perpDist);
        // Distance from prevP to B
        int distToTan = VectorMath.distance( prevP, tempI );
        // Length of half‐chord subtended inside circle:
        int sqrtTerm = MathUtil.sqrt(MathUtil.mul( totalPadding, totalPadding ) - MathUtil.mul( perpDist, perpDist ));
        int dragDist = distToTan - sqrtTerm;

        // dragDist is negative when prevP is already inside the chord.
        VectorMath.addScaled( dragPoint, prevP, unitDir, dragDist );
    }

    // Generates axis-aligned and diagonal edge geometry for the field boundaries.

    public static final void initVertices()
    {
        // Vertices 0..3 form one corner. The other corners and the middle x-side edges 8..11 and
        // 20..23 are mirrors of them, so edit only the originals.
        vertices[0][0] = -1457756;  // 0
        vertices[1][0] = -1599661;  // 1
        vertices[2][0] = -1370285;  // 2
        vertices[3][0] = -1228380;  // 3
        vertices[0][1] = -2673236;
        vertices[1][1] = -2815141;
        vertices[2][1] = -3044517;
        vertices[3][1] = -2902612;

        vertices[4][0] = -vertices[3][0];  // 4
        vertices[5][0] = -vertices[2][0];  // 5
        vertices[6][0] = -vertices[1][0];  // 6
        vertices[7][0] = -vertices[0][0];  // 7
        vertices[4][1] = vertices[3][1];    
        vertices[5][1] = vertices[2][1];    
        vertices[6][1] = vertices[1][1];    
        vertices[7][1] = vertices[0][1];    

        vertices[8][0] = 1457756;      // 8
        vertices[9][0] = 1599661;      // 9
        vertices[10][0] = 1599661;     // 10
        vertices[11][0] = 1457756;     // 11
        vertices[8][1] = -180642;    
        vertices[9][1] = -129040;    
        vertices[10][1] = 129040;    
        vertices[11][1] = 180642;    

        vertices[12][0] = -vertices[0][0]; // 12
        vertices[13][0] = -vertices[1][0]; // 13
        vertices[14][0] = -vertices[2][0]; // 14
        vertices[15][0] = -vertices[3][0]; // 15
        vertices[12][1] = -vertices[0][1]; 
        vertices[13][1] = -vertices[1][1]; 
        vertices[14][1] = -vertices[2][1]; 
        vertices[15][1] = -vertices[3][1]; 

        vertices[16][0] = vertices[3][0];  // 16
        vertices[17][0] = vertices[2][0];  // 17
        vertices[18][0] = vertices[1][0];  // 18
        vertices[19][0] = vertices[0][0];  // 19
        vertices[16][1] = -vertices[3][1]; 
        vertices[17][1] = -vertices[2][1]; 
        vertices[18][1] = -vertices[1][1]; 
        vertices[19][1] = -vertices[0][1]; 

        vertices[20][0] = -vertices[8][0]; // 20
        vertices[21][0] = -vertices[9][0]; // 21
        vertices[22][0] = -vertices[10][0]; // 22
        vertices[23][0] = -vertices[11][0]; // 23
        vertices[20][1] = -vertices[8][1]; 
        vertices[21][1] = -vertices[9][1]; 
        vertices[22][1] = -vertices[10][1]; 
        vertices[23][1] = -vertices[11][1]; 

        // Same third value for all vertices
        for( int x = 0 ; x < 24 ; x++ ) {
            vertices[x][2] = 110943;
        }
    }
    
    // Unit vector perpendicular to a→b.
    private static void perpendicular(int[] out, int[] a, int[] b) {
        VectorMath.subtract(out, b, a);
        VectorMath.normalize(out, out);
        // (x, y) becomes (y, -x), a clockwise quarter turn of the unit vector.
        int i = out[0];
        out[0] = out[1];
        out[1] = -i;
    }
    
    // Direction of the edge that was hit, or the perpendicular to the corner after a corner sweep.
    private static void edgeNormal(int[] out, int[] a, int i) {
        if (cornerHit) {
            // tempG still holds the corner that arcCollide chose.
            perpendicular(out, a, tempG);
        } else {
            VectorMath.subtract(out, vertices[i], vertices[i + 1]);
            VectorMath.normalize(out, out);
        }
    }
    
    // Tries two boundary edges of a side; on a hit stores the contact point and a normal facing the side's direction.
    private static int resolveCollision(int[] outPoint, int[] outNormal, int side, int ei0, int ei1, int[] fromPoint, int[] dragPoint) {
        // 78692 is the collision radius. The first edge wins whenever it is hit, even if the
        // second would be reached earlier.
        if (arcCollide(outPoint, fromPoint, dragPoint, edgeIndices[side][ei0], 78692)) {
            edgeNormal(outNormal, outPoint, edgeIndices[side][ei0]);

            // Flips the normal to agree with the side's direction along its line.
            if (VectorMath.dot(outNormal, directions[side]) < 0) {
                outNormal[0] = -outNormal[0];
                outNormal[1] = -outNormal[1];
            }

            lastSide = side;

            return lastSide;
            
        } else if (arcCollide(outPoint, fromPoint, dragPoint, edgeIndices[side][ei1], 78692)) {
            edgeNormal(outNormal, outPoint, edgeIndices[side][ei1]);

            if (VectorMath.dot(outNormal, directions[side]) < 0) {
                outNormal[0] = -outNormal[0];
                outNormal[1] = -outNormal[1];
            }

            lastSide = side;
            return lastSide;
        } else {
            // On a miss outNormal is left untouched and -1 is returned.
            outPoint[0] = dragPoint[0];
            outPoint[1] = dragPoint[1];
        }
         
        return -1;
    }

    // Given a ray from fromPoint along toPoint, finds which of the four side lines is hit first and stores that hit in hitPoint.
    public static final void nearestSideHit( int[] hitPoint, int[] fromPoint, int[] toPoint ) {
        // 0x1000000 is 256 units, beyond any side line. With no hit, hitPoint is not written.
        int bestT = 0x1000000;
        for( int side = 0; side < 4; side++ ) {
            int t1;
            // t1 = intersection param with each “side” line
            if( ((t1 = lineIntersectT( cornerOffsets[side], directions[side], fromPoint, toPoint )) > 0) && (t1 < bestT) ) {
                bestT = t1;
                hitPoint[0] = fromPoint[0] + MathUtil.mul(toPoint[0] , t1);
                hitPoint[1] = fromPoint[1] + MathUtil.mul(toPoint[1], t1);
            }
        }
    } 
    
    // Projects end position back onto the field edges by sliding along them when collisions occur.
    // Treats axis-aligned and diagonal boundary clipping.
    // Returns the side index that was hit (0/1 for the x sides, 2/3 for the y sides), or -1 when there is nothing to resolve.

    public static final int projectOntoField( int[] outPoint, int[] outNormal, int[] startPoint, int[] endPoint ) {
        int bestSide;
        int tempDistance;    // Holds scalar distances
        int bestT;

        // The safe zone is 64 inside the side lines on each axis.
        if( (MathUtil.abs(endPoint[0]) < 1379000) &&
            (MathUtil.abs(endPoint[1]) < 2823856) ) {
            // Already inside the safe zone; no collision to resolve
            return -1;    
        }

        bestSide = -1;
        
        if( (MathUtil.abs(startPoint[0]) < 1379000) &&
            (MathUtil.abs(startPoint[1]) < 2823856) ) {
            // Start point inside the safe zone: find the first side line the move crosses
            bestT = 0x1000000;
            
            VectorMath.subtract( tempM, endPoint, startPoint );
            // Extend a bit so we definitely cross
            tempDistance = VectorMath.normalize( tempM, tempM ) + 64;

            for( int side = 0; side < 4; side++ ) {
                // Check each of the four edge-lines
                int t1;
                if( ((t1 = lineIntersectT( cornerOffsets[side], directions[side], startPoint, tempM )) > 0) && (t1 <= tempDistance) && (t1 < bestT) ) {
                    bestT = t1;
                    bestSide = side;
                }
            }

            // If no intersection, return “no collision”
            if( bestSide == -1 ) {
                return -1;    
            }
            
            // Compute the exact intersection point
            VectorMath.addScaled( tempL, startPoint, tempM, bestT );
        } 
        else 
        {
            // Clamped 128 inside the side lines.
            tempL[0] = MathUtil.clamp(startPoint[0], -1378936, 1378936);
            tempL[1] = MathUtil.clamp(startPoint[1], -2823792, 2823792);

            int absx = MathUtil.abs(startPoint[0]);
            int absy = MathUtil.abs(startPoint[1]);

            if (absx >= 1379000) {
                bestSide = (startPoint[0] < 0) ? 0 : 1;

                // 180642 is |y| of the middle edge vertices 8 and 11. 2673236 is |y| of corner
                // vertex 0, and 1228380 is |x| of vertex 3. Between these a start on an x side
                // falls through to the final branch.
                if (absy < 180642) {
                    return resolveCollision(outPoint, outNormal, bestSide, 1, 2, startPoint, endPoint);
                } else if (absy > 2673236) {
                    return resolveCollision(outPoint, outNormal, bestSide, 0, 3, startPoint, endPoint);
                }
            } else if (absx > 1228380) {
                bestSide = (startPoint[1] < 0) ? 3 : 2;

                return resolveCollision(outPoint, outNormal, bestSide, 0, 1, startPoint, endPoint);
            } else {
                // Distance of the start point from each safe-zone wall
                int rDist = MathUtil.abs(absx) - 1379000;
                // rDist is negative here. For example, absx 1000000 and absy 2900000 give rDist
                // -379000 and bDist 76144, so a y side is chosen.
                int bDist = MathUtil.abs(absy) - 2823856;
                // Figure out which edge the point crossed, then:
                if (MathUtil.abs(rDist) < MathUtil.abs(bDist)) {
                    bestSide = (startPoint[0] < 0) ? 0 : 1;
                } else {
                    bestSide = (startPoint[1] < 0) ? 3 : 2;
                }
            }
        }

        if( (bestSide == 0) || (bestSide == 1) ) {
            // For the x sides, collide with the middle edges or the corner edges depending on y
            if( (tempDistance = MathUtil.abs( tempL[1] )) < 180642 ) {
                return resolveCollision(outPoint, outNormal, bestSide, 1, 2, startPoint, endPoint);
            } else if( tempDistance > 2673236 ) {
                return resolveCollision(outPoint, outNormal, bestSide, 0, 3, startPoint, endPoint);
            }
        } else {
            if( (tempDistance = MathUtil.abs( tempL[0] )) > 1228380 ) {
                // For the y sides, beyond the threshold collide with the corner edges
                return resolveCollision(outPoint, outNormal, bestSide, 0, 1, startPoint, endPoint);
            }
        }

        outPoint[0] = tempL[0];
        outPoint[1] = tempL[1];
        // A plain side hit reports the side's along-line direction as the normal.
        outNormal[0] = directions[bestSide][0];
        outNormal[1] = directions[bestSide][1];

        return bestSide;
    }

    // Moves point along a vector toward the field edges (axis-aligned), stopping on the nearest side line.
    public static final int moveToNearestSide( int[] outPtr, int[] fromPtr, int[] toPtr ) {
        int sideIndex = -1;
        // Larger than any expected hit parameter
        int bestT = 0x1000000;

        for( int side = 0; side < 4; side++ ) {
            int tempParam;
            if( ((tempParam = lineIntersectT( cornerOffsets[side], directions[side], fromPtr, toPtr )) > 0) && (tempParam < bestT) ) {
                bestT = tempParam;
                sideIndex = side;
            }
        }

        // With no hit, outPtr moves 0x1000000 along toPtr and -1 is returned.
        VectorMath.addScaled( outPtr, fromPtr, toPtr, bestT );

        return sideIndex;
    }

    public static final int sideOrderOf( int dirBit ) {
        return sideOrder[dirBit];
    }

    public static final int adjacentSide( int alongSide, int sideDir ) {
        int shift = (sideDir == 1 || sideDir == 3 ? 0 : 1);
        return sideTable[shift][alongSide];
    }
    
    // Distance from the point to the given outer field side.
    public static final int distanceToSide(int[] point, int dirBit) {
        // 0 is left, 1 is +y, 2 is right, 3 is -y. This differs from the side numbering of
        // directions. Other values return 0.
        switch( dirBit ) {
        case 0:    return 1599661 + point[0];
        case 1:    return 3044517 - point[1];
        case 2:    return 1599661 - point[0];
        case 3:    return 3044517 + point[1];
        }
        return 0;
    }

    public static final int nearestSide(int[] point) {
        // Ties keep the lower dirBit.
        int bestDistance = 3044517;
        int bestSide = -1;

        for( int dirBit = 0; dirBit < 4; dirBit++ ) {
            int dist;

            if( (dist = distanceToSide( point, dirBit )) < bestDistance ) {
                bestDistance = dist;
                bestSide = dirBit;
            }
        }
        return bestSide;
    }

    // Places dragPoint at pocket aim point dirBit, mirrored in the given cushion.
    public static final void placeAtSide( int[] dragPoint, int dirBit, int cushion ) {
        switch( cushion ) {
        case 0:        
            // 2758064 and 5647776 are twice the inner half-width and half-height. dirBit indexes
            // the six pocket aim points, and any other cushion leaves dragPoint unchanged.
            dragPoint[0] = pocketAimPoints[dirBit][0] - 2758064;    
            dragPoint[1] = pocketAimPoints[dirBit][1];    
            break;
        case 1:        
            dragPoint[0] = pocketAimPoints[dirBit][0];    
            dragPoint[1] = pocketAimPoints[dirBit][1] + 5647776;    
            break;
        case 2:        
            dragPoint[0] = pocketAimPoints[dirBit][0] + 2758064;    
            dragPoint[1] = pocketAimPoints[dirBit][1];  
            break;
        case 3:        
            dragPoint[0] = pocketAimPoints[dirBit][0];    
            dragPoint[1] = pocketAimPoints[dirBit][1] - 5647776;
            break;
        }    
    }

    // Mirrors the point across the given inner side line.
    public static final void reflectOffSide(int[] dragPoint, int dirBit) {
        switch( dirBit ) {
        case 0:        
            // Reflects across x = -1379032. For example, x = 1000000 becomes -3758064.
            dragPoint[0] -= (1379032 + dragPoint[0]) * 2;    
            break;
        case 1:        
            dragPoint[1] += (2823888 - dragPoint[1]) * 2;   
            break;
        case 2:        
            dragPoint[0] += (1379032 - dragPoint[0]) * 2;    
            break;
        case 3:        
            dragPoint[1] -= (2823888 + dragPoint[1]) * 2;   
            break;
        }    
    }

    // Angle of the vector, where 16777216 is a full turn.
    public static final int polarAngle( int[] outPtr ) {
        int r = VectorMath.length( outPtr );
        int phi = MathUtil.asin( MathUtil.div( outPtr[1], r ) );
        // 4194304 is a quarter turn, so the angle runs clockwise from +y. (1,0) gives 4194304,
        // (0,-1) gives 8388608 and (-1,0) gives 12582912. The vector must be non-zero.
        int adjustedPhi = 4194304 - phi;

        if( outPtr[0] < 0 ) {
            adjustedPhi = 16777216 - adjustedPhi;
        }
        
        
        return adjustedPhi;
    }

    // Which of six regions (two columns, three rows) the point falls in.
    public static final int hexSector( int[] outPtr ) {
        // Numbering matches pocketAimPoints. Points with x = 0 go to the even, negative-x column.
        if( outPtr[0] > 0 ) {
            if( outPtr[1] > 1522258 ) {
                return 1;
            } else if( outPtr[1] < -1522258 ) {
                return 5;
            } else {
                return 3;
            }   
        } else {
            if( outPtr[1] > 1522258 ) {
                return 0;
            } else if( outPtr[1] < -1522258 ) {
                return 4;
            } else {
                return 2;
            }
        }    
    }

    public static final int regionCode( int[] outPtr, int tol ) {
        int code = 0;

        // Check X‐axis
        if( outPtr[0] < -1599661 + tol ) {
            // left region
            code = 1;
        } else if( outPtr[0] > 1599661 - tol ) {
            // right region
            code = 4;    
        }
        // Check Y‐axis (bitwise OR)
        if( outPtr[1] < -3044517 + tol ) {
            // negative-y region
            code |= 8;    
        } else if( outPtr[1] > 3044517 - tol ) {
            // positive-y region
            code |= 2;    
        }

        return code;
    }
}
