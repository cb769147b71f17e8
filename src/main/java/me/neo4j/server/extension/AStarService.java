/*
 * Serves two HTTP GET endpoints that read a Neo4j graph whose nodes carry id, lat and long
 * properties. getPath finds two nodes labelled Node by id, runs A* between them and returns the
 * path's nodes as a JSON array. getClosestNode scans every node for the smallest planar distance
 * to a given lat/long and returns that node as a JSON object. Each request reads inside its own
 * transaction, and both share one ObjectMapper and the NodeObj output shape.
 */
package me.neo4j.server.extension;

import java.io.IOException;
import java.util.ArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.neo4j.graphalgo.CommonEvaluators;
import org.neo4j.graphalgo.EstimateEvaluator;
import org.neo4j.graphalgo.GraphAlgoFactory;
import org.neo4j.graphalgo.PathFinder;
import org.neo4j.graphalgo.WeightedPath;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.PathExpanders;
import org.neo4j.graphdb.Transaction;

@Path("/astar")
public class AStarService {

    /**
     * Jackson serializes these public fields, so each node appears as an object with keys id, lat
     * and lon, where lon holds the stored long property.
     */
    private class NodeObj{
        public Object id;
        public Object lat;
        public Object lon;
    }
    private final ObjectMapper objectMapper = new ObjectMapper();
    @Context
    public GraphDatabaseService graphDb;

    @GET
    @Path( "/getPath" )
    public Response getPath(@QueryParam("from") Long from, @QueryParam("to") Long to) throws IOException
    {
        Response result = null;
        Iterable<Node> resultNodes = new ArrayList<Node>();
        if (from == null || to == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        try (Transaction tx = graphDb.beginTx()) {
            // The id property is matched as a string, so from=42 only finds a node whose id is
            // stored as "42", not the number 42.
            Node nodeA = graphDb.findNode(Label.label("Node"), "id", from.toString());
            Node nodeB = graphDb.findNode(Label.label("Node"), "id", to.toString());

            System.out.println(nodeA == null);
            System.out.println(nodeB == null);
            if (nodeA == null || nodeB == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            // Straight-line distance between the nodes' coordinates as the A* heuristic
            EstimateEvaluator<Double> estimateEvaluator = new EstimateEvaluator<Double>() {
                @Override
                public Double getCost(Node node, Node goal) {
                    double dx = (Double) node.getProperty("long") - (Double) goal.getProperty("long");
                    double dy = (Double) node.getProperty("lat") - (Double) goal.getProperty("lat");
                    return Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
                }
            };

            // Edges are followed in both directions whatever their type, and each edge costs the
            // double value of its length property.
            PathFinder<WeightedPath> astar = GraphAlgoFactory.aStar(
                    PathExpanders.allTypesAndDirections(),
                    CommonEvaluators.doubleCostEvaluator("length"),
                    estimateEvaluator);

            WeightedPath path = astar.findSinglePath(nodeA, nodeB);
            // No path between the nodes answers an empty array.
            if (path != null) {
                resultNodes = path.nodes();
            }

            ArrayList<NodeObj> resultArr = new ArrayList<>();
            for (Node rn : resultNodes ) {
                NodeObj nodeObj = new NodeObj();
                nodeObj.id = rn.getProperty("id");
                nodeObj.lat = rn.getProperty("lat");
                nodeObj.lon = rn.getProperty("long");

                resultArr.add(nodeObj);
            }
            result = Response.ok().entity(objectMapper.writeValueAsString(resultArr)).build();
            tx.success();
        }
        return result;
    }

    @GET
    @Path("/closestNode")
    public Response getClosestNode(@QueryParam("lat") Double lat, @QueryParam("long") Double lon) throws IOException
    {
        Response result = null;
        Node closestNode = null;
        // Starting at the largest double lets the first node's finite distance replace it. With an
        // empty graph closestNode stays null and the request gets 404.
        Double minDistance = Double.MAX_VALUE;
        if (lat == null || lon == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        try (Transaction tx = graphDb.beginTx()) {
            for ( Node node : graphDb.getAllNodes()) {
                Double distance = getDistance(lat, lon, node);
                // The strict comparison keeps the first node found when two nodes are equally
                // close.
                if (minDistance > distance) {
                    closestNode = node;
                    minDistance = distance;
                }
            }
            if (closestNode == null) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            NodeObj nodeObj = new NodeObj();
            nodeObj.id = closestNode.getProperty("id");
            nodeObj.lat = closestNode.getProperty("lat");
            nodeObj.lon = closestNode.getProperty("long");

            result = Response.ok().entity(objectMapper.writeValueAsString(nodeObj)).build();
            tx.success();
        }
        return result;
    }

    /**
     * Plain Euclidean distance over raw degree values, not great-circle distance. For example, lat
     * 3, lon 4 against a node at (0, 0) gives sqrt(16 + 9) = 5. The casts need both properties
     * stored as doubles.
     */
    private Double getDistance(Double lat, Double lon, Node node) {
        double dx = lon - (Double) node.getProperty("long");
        double dy = lat - (Double) node.getProperty("lat");
        return Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
    }

}
