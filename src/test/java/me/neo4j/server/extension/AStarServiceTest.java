/*
 * Tests an A* route service mounted under /ext on an embedded Neo4j server against the four-node
 * fixture, sending HTTP GETs to getPath and closestNode and comparing status codes and raw JSON
 * bodies. Every call goes through request, and get also requires status 200.
 */
package me.neo4j.server.extension;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.neo4j.harness.junit.Neo4jRule;
import org.neo4j.test.server.HTTP;

public class AStarServiceTest {

    // The direct road 1-3 is longer than the route 1->2<-3, whose second road points against travel;
    // node 4 has no road.
    @Rule
    public Neo4jRule neo4j = new Neo4jRule()
            .withExtension("/ext", AStarService.class)
            .withFixture("CREATE (a:Node {id: '1', lat: 0.0, long: 0.0}),"
                    + " (b:Node {id: '2', lat: 1.0, long: 1.0}),"
                    + " (c:Node {id: '3', lat: 0.0, long: 2.0}),"
                    + " (:Node {id: '4', lat: 5.0, long: 5.0}),"
                    + " (a)-[:ROAD {length: 10.0}]->(c),"
                    + " (a)-[:ROAD {length: 2.0}]->(b),"
                    + " (c)-[:ROAD {length: 2.0}]->(b)");

    private HTTP.Response request(String path) {
        return HTTP.GET(neo4j.httpURI().resolve("ext/astar/" + path).toString());
    }

    private String get(String path) {
        HTTP.Response response = request(path);
        assertEquals(200, response.status());
        return response.rawContent();
    }

    @Test
    public void getPathFollowsTheCheaperRouteInOrder() {
        // The route through node 2 costs 2 + 2 = 4 against 10 for the direct road. Nodes are
        // listed from start to goal, with the long property reported as lon.
        assertEquals("[{\"id\":\"1\",\"lat\":0.0,\"lon\":0.0},{\"id\":\"2\",\"lat\":1.0,\"lon\":1.0},"
                + "{\"id\":\"3\",\"lat\":0.0,\"lon\":2.0}]", get("getPath?from=1&to=3"));
    }

    @Test
    public void getPathAnswersAnEmptyArrayWhenNoRoadJoinsTheNodes() {
        // No path reaches node 4, so the answer is an empty array rather than an error.
        assertEquals("[]", get("getPath?from=1&to=4"));
    }

    @Test
    public void unknownIdsAndMissingParametersAreRefused() {
        // Id 9 is absent from the fixture.
        assertEquals(404, request("getPath?from=1&to=9").status());
        assertEquals(400, request("getPath?from=1").status());
        assertEquals(400, request("closestNode?lat=0.9").status());
    }

    @Test
    public void closestNodeAnswersTheNearestNode() {
        // Squared distances from (0.9, 1.2): node 2 is 0.05, node 3 is 1.45 and node 1 is 2.25.
        assertEquals("{\"id\":\"2\",\"lat\":1.0,\"lon\":1.0}", get("closestNode?lat=0.9&long=1.2"));
    }
}
